/*
 * Renders, inside a settings sheet's column, one tappable row per theme preset followed by one row
 * that applies a skin. Each theme row shows the preset's preview colors as small circles, its
 * name, a fixed subtitle and, on the first preset only, a badge. Tapping it passes that preset's
 * id to onApplyTheme. The skin row shows the built-in wallpaper as a thumbnail when one is given
 * and calls onApplySkin. All text and border colors come from the passed SheetColors.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talleto.launcher.data.ThemePresets
import com.talleto.launcher.ui.SheetColors
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.settingsRowPadding

/**
 * Declared on ColumnScope, so it can only be called inside a Column, and each row it emits stacks
 * vertically there.
 */
@Composable
fun ColumnScope.SettingsSheetGroupContent(
    onApplySkin: () -> Unit,
    onApplyTheme: (String) -> Unit,
    colors: SheetColors,
    builtinWallpaper: ImageBitmap?,
) {
    ThemePresets.ALL.forEachIndexed { index, theme ->
        if (index > 0) {
            SettingsDivider()
        }
        // Keyed on the callback and the preset, so the same lambda is reused across recompositions
        // and rebuilt only when either changes.
        val onThemeClick = remember(onApplyTheme, theme) { { onApplyTheme(theme.id) } }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onThemeClick)
                .padding(horizontal = settingsRowPadding, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Entries are converted to Long so that Color(Long) reads each one as a packed
                // ARGB value. One 18dp circle is drawn per entry, so the swatch group widens with
                // the list.
                theme.preview.map { it.toLong() }.forEach { colorValue ->
                    Box(
                        modifier = Modifier
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(Color(colorValue))
                            .border(1.dp, colors.divider, CircleShape),
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(text = theme.name, color = colors.textPrimary, fontSize = 14.sp)
                Text(text = "点击应用到当前桌面（可撤销）", color = colors.textSecondary, fontSize = 11.sp)
            }
            // Only index 0 gets the badge, so the order of ThemePresets.ALL decides which preset
            // is marked.
            if (index == 0) {
                Text(text = "推荐", color = colors.accent, fontSize = 11.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
    // Separates the last theme row from the skin row. It is drawn even when there are no presets.
    SettingsDivider()
    val onSkinClick = remember(onApplySkin) { { onApplySkin() } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onSkinClick)
            .padding(horizontal = settingsRowPadding, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The fixed size and solid fill keep the thumbnail's place and show a color when
        // builtinWallpaper is null.
        Box(
            modifier = Modifier
                .width(42.dp)
                .height(70.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF4A123A)),
        ) {
            if (builtinWallpaper != null) {
                // Crop fills the box while keeping the aspect ratio and trims the overflow. A null
                // description marks the image as decorative.
                Image(
                    bitmap = builtinWallpaper,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = "Ubuntu 紫夜皮肤", color = colors.textPrimary, fontSize = 14.sp)
            Text(text = "一键应用：主题配色 + Ubuntu 壁纸 + 圆角图标（主题可撤销）", color = colors.textSecondary, fontSize = 11.sp)
        }
        // This is only a label. The whole row handles the click.
        Text(text = "应用皮肤", color = colors.accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
