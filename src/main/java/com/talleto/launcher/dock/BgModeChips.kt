/*
 * Draws one equal-width chip per background mode in a row, marks the chip whose code equals bgMode
 * as selected, and wires each chip to a BgModeAction for its code.
 */
package com.talleto.launcher.dock

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.ui.SourceChip

@Composable
internal fun RowScope.BgModeChips(
    bgMode: String,
    onUpdate: (DockBarData) -> Unit,
    bar: DockBarData,
    style: WidgetStyle,
) {
    // The first item of each pair is the chip text, and the second is the mode code matched by
    // BgModeStyleFunction.
    val modes = listOf("无" to "NONE", "纯色" to "COLOR", "渐变" to "GRADIENT", "图片" to "IMAGE")
    modes.forEach { (label, m) ->
        SourceChip(label, selected = bgMode == m, modifier = Modifier.weight(1f), onClick = BgModeAction(m, onUpdate, bar, style))
    }
}
