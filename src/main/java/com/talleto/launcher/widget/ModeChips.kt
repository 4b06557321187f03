/*
 * Draws one equal-width chip per battery icon mode, selects the chip equal to the widget's
 * batteryIcon, and on tap sends a copy with that mode to onUpdate.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.SourceChip

// ═══ 电量模式分段器 ═══
@Composable
internal fun RowScope.ModeChips(widget: WidgetData, onUpdate: (WidgetData) -> Unit) {
    val modes =
            listOf(
                    "默认" to null,
                    "实线圆环" to "RING_SOLID",
                    "虚线圆环" to "RING_DASHED",
                    "多彩竖条" to "BARS",
            )
    modes.forEach { (label, mode) ->
        val selected = widget.batteryIcon == mode
        val chipModifier = Modifier.weight(1f)
        // Keyed on onUpdate, widget and mode, so the tap lambda is rebuilt only when one of them
        // changes.
        val onSelect = remember(onUpdate, widget, mode) { { onUpdate(widget.copy(batteryIcon = mode)) } }
        SourceChip(label, selected, chipModifier, onClick = onSelect)
    }
}
