package com.talleto.launcher.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.AppIcon
import com.talleto.launcher.widget.ForegroundIconLayer
import com.talleto.launcher.widget.hasForegroundOverride

// The PreviewIcon composable draws a small preview of a widget:
// an app icon when the widget has a package name, otherwise a coloured
// tile carrying a one-character label.

@Composable
private fun PreviewIcon(data: WidgetData, sizeDp: Dp) {
    // Only APP widgets with a non-blank package name get a real icon. An APP widget without one
    // falls through to the tile, with the fallback colour and label.
    if (data.type == WidgetType.APP && !data.packageName.isNullOrBlank()) {
        // A foreground override in the style takes precedence over the installed app's icon.
        if (hasForegroundOverride(data.style)) {
            ForegroundIconLayer(data.style, Modifier.size(sizeDp).clip(RoundedCornerShape(sizeDp * 0.24f)))
        } else {
            AppIcon(
                data.packageName,
                modifier = Modifier.size(sizeDp).clip(RoundedCornerShape(sizeDp * 0.24f))
            )
        }
    } else {
        // Several types share a colour (IMAGE/BATTERY, CONTACTS/WIFI, DRAWER/BLUETOOTH,
        // DATE/VOLUME), so only the label tells them apart.
        val color = when (data.type) {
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
        // The corner radius is 24% of the size in every branch, so tiles and icons match. At 48dp
        // it is 11.52dp, and the label is about 20sp.
        Box(
            modifier = Modifier
                .size(sizeDp)
                .clip(RoundedCornerShape(sizeDp * 0.24f))
                .background(color),
            contentAlignment = Alignment.Center
        ) {
            Text(
                when (data.type) {
                    WidgetType.TEXT -> "文"
                    WidgetType.IMAGE -> "图"
                    // Uses the first character of the button label, or the default character when
                    // the label is null. An empty label leaves the tile without text.
                    WidgetType.BUTTON -> (data.label ?: "按").take(1)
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
                },
                color = Color.White,
                fontSize = (sizeDp.value * 0.42f).sp
            )
        }
    }
}
