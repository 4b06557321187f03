/*
 * Draws one equal-width chip per icon mask option, marks the chip whose value equals the style's
 * current mask, and on click passes a copy with that mask through appearancePageUpdate to onStyle.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.ui.SourceChip

// Icon mask chips; a null mask follows the global setting.
@Composable
internal fun RowScope.AppearanceChipRow(style: WidgetStyle, onStyle: (WidgetStyle) -> Unit) {
    listOf("跟随全局" to null, "原始" to "ORIGINAL", "圆形" to "CIRCLE", "圆角方形" to "ROUNDED").forEach { (l, m) ->
        val selected = style.iconMask == m
        val modifier = Modifier.weight(1f)
        // Keyed on style as well as the mask, so each click copies the current style rather than
        // one captured in an earlier composition.
        val onClick = remember(onStyle, style, m) { {
            appearancePageUpdate(onStyle, style) { s ->
                s.copy(iconMask = m)
            }
        } }
        SourceChip(l, selected, modifier, onClick = onClick)
    }
}
