/*
 * Chip selection follows bgMode by exact code match, so an unknown mode selects no chip. Every
 * click reports the chip's code through onBgTabOverride; only the NONE chip also sends a style
 * copy with backgroundArgb set to null through onStyle.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.WidgetStyle

// 背景模式：无 / 纯色 / 渐变 / 图片 四个等权选项。
@Composable
internal fun RowScope.BgModeChipRow(
    bgMode: String,
    onBgTabOverride: (String) -> Unit,
    onStyle: (WidgetStyle) -> Unit,
    style: WidgetStyle,
) {
    val tabs = listOf("无" to "NONE", "纯色" to "COLOR", "渐变" to "GRADIENT", "图片" to "IMAGE")
    tabs.forEach { (label, code) ->
        val selected = bgMode == code
        val modifier = Modifier.weight(1f)
        // Keyed on code, both callbacks and style, so the cleared copy is always built from the
        // current style.
        val onClick = remember(code, onBgTabOverride, onStyle, style) {
            {
                onBgTabOverride(code)
                if (code == "NONE") onStyle(style.copy(backgroundArgb = null))
            }
        }
        com.talleto.launcher.ui.SourceChip(
            label = label,
            selected = selected,
            modifier = modifier,
            onClick = onClick,
        )
    }
}
