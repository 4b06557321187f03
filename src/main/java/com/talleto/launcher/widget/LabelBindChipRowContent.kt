/*
 * Renders one row of label-binding chips as a composable RowScope lambda. Each (key, label) pair
 * becomes an equal-width SourceChip, and a chip is selected when widget.labelBind equals its key.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.SourceChip

internal class LabelBindChipRowContent(
    private val rowOptions: List<Pair<String, String>>,
    private val widget: WidgetData,
    private val onUpdate: (WidgetData) -> Unit,
    private val onBack: () -> Unit,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        with(scope) {
            rowOptions.forEach { (key, label) ->
                val selected = (widget.labelBind == key)
                val itemModifier = Modifier.weight(1f)
                // The remember keys cover all four inputs, so the click object is rebuilt whenever
                // the widget, key or callbacks change and never holds an old widget.
                val onClick = remember(widget, key, onUpdate, onBack) {
                    LabelBindChipClick(widget, key, onUpdate, onBack)
                }
                SourceChip(
                    label = label,
                    selected = selected,
                    onClick = onClick,
                    modifier = itemModifier,
                )
            }
            // 填充第一行剩余空位，保证每个 chip 宽度一致
            repeat(3 - rowOptions.size) {
                // With 2 options, one Spacer is added and each chip gets a third of the row. With
                // more than 3 options, the count is negative and repeat runs zero times.
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
