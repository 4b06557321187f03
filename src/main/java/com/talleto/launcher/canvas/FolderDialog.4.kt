package com.talleto.launcher.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.AppIcon
import com.talleto.launcher.widget.ForegroundIconLayer
import com.talleto.launcher.widget.hasForegroundOverride

/** One cell inside the folder dialog. Tap opens the child; in edit mode a badge removes it. */
@Composable
private fun FolderChildCell(
    child: WidgetData,
    editMode: Boolean,
    picked: Boolean = false,
    onOpen: () -> Unit,
    onRemove: () -> Unit
) {
    Box {
        // Modifier order matters: clip comes first so the press ripple and border follow the
        // rounded shape, and padding comes after clickable so the padded area also opens the
        // child.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .then(if (picked) Modifier.border(1.dp, Color(0xFF4D9FFF), RoundedCornerShape(14.dp)) else Modifier)
                .clickable { onOpen() }
                .padding(horizontal = 6.dp, vertical = 8.dp)
        ) {
            // The 52dp box is 4dp larger than the 48dp icon, so the TopEnd badge sits slightly
            // outside the icon's corner.
            Box(modifier = Modifier.size(52.dp), contentAlignment = Alignment.Center) {
                // An APP child with a null or blank package falls to the generic tile; APP is not
                // listed in either `when` below, so it gets the fallback colour and glyph.
                if (child.type == WidgetType.APP && !child.packageName.isNullOrBlank()) {
                    // A foreground override on the style wins over the installed app's own icon.
                    if (hasForegroundOverride(child.style)) {
                        ForegroundIconLayer(
                            style = child.style,
                            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp))
                        )
                    } else {
                        AppIcon(child.packageName, modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)))
                    }
                } else {
                    // Generic tile: a colour and a one-character glyph per widget type.
                    val tile = when (child.type) {
                        // Several types share a colour, so the glyph is what tells them apart.
                        WidgetType.TEXT -> Color(0xFF8E8E93)
                        WidgetType.IMAGE -> Color(0xFF34C759)
                        WidgetType.BUTTON -> Color(0xFF2A6BD6)
                        WidgetType.CLOCK -> Color(0xFF00C7BE)
                        WidgetType.DATE -> Color(0xFFAF52DE)
                        WidgetType.BATTERY -> Color(0xFF34C759)
                        WidgetType.DRAWER -> Color(0xFF5E5CE6)
                        WidgetType.CONTACTS -> Color(0xFF0A84FF)
                        WidgetType.WIFI -> Color(0xFF0A84FF)
                        WidgetType.CELL -> Color(0xFF30B0C7)
                        WidgetType.BLUETOOTH -> Color(0xFF5E5CE6)
                        WidgetType.BRIGHTNESS -> Color(0xFFFFB340)
                        WidgetType.VOLUME -> Color(0xFFAF52DE)
                        WidgetType.TORCH -> Color(0xFFFFD60A)
                        WidgetType.COMPASS -> Color(0xFF64D2FF)
                        WidgetType.RAM -> Color(0xFF30D158)
                        WidgetType.STORAGE -> Color(0xFFFF9F0A)
                        WidgetType.DND -> Color(0xFFBF5AF2)
                        else -> Color(0xFFFF9500)
                    }
                    Box(
                        modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)).background(tile),
                        contentAlignment = Alignment.Center
                    ) {
                        val glyph = when (child.type) {
                            WidgetType.TEXT -> "文"
                            WidgetType.IMAGE -> "图"
                            // A button shows the first character of its label, with a fixed glyph
                            // when the label is null. An empty label yields an empty string, so no
                            // glyph is drawn.
                            WidgetType.BUTTON -> (child.label ?: "按").take(1)
                            WidgetType.CLOCK -> "时"
                            WidgetType.DATE -> "日"
                            WidgetType.BATTERY -> "电"
                            WidgetType.DRAWER -> "抽"
                            WidgetType.CONTACTS -> "讯"
                            WidgetType.WIFI -> "网"
                            WidgetType.CELL -> "信"
                            WidgetType.BLUETOOTH -> "蓝"
                            WidgetType.BRIGHTNESS -> "亮"
                            WidgetType.VOLUME -> "音"
                            WidgetType.TORCH -> "筒"
                            WidgetType.COMPASS -> "指"
                            WidgetType.RAM -> "存"
                            WidgetType.STORAGE -> "储"
                            WidgetType.DND -> "免"
                            else -> "形"
                        }
                        Text(
                            text = glyph,
                            color = Color.White,
                            fontSize = 16.sp
                        )
                    }
                }
                // The badge's own clickable takes the tap, so removing does not also open the
                // child.
                if (editMode) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(20.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0xE6161A22))
                            .clickable { onRemove() },
                        contentAlignment = Alignment.Center
                    ) {
                        Text("×", color = Color.White, fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            // A fixed 56dp width with one ellipsized line keeps every cell the same size; a null
            // label still takes up a line of height.
            Text(
                text = child.label ?: "",
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                modifier = Modifier.width(56.dp)
            )
        }
    }
}
