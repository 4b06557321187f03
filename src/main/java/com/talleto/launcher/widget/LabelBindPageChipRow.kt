/*
 * Draws one chip that shows as selected while labelBind is null; clicking it sends onUpdate a
 * widget copy with the binding cleared, then calls onBack.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.SourceChip

// Chip row of LabelBindPage.
internal class LabelBindPageChipRow(private val widget: WidgetData, private val onUpdate: (WidgetData) -> Unit, private val onBack: () -> Unit) {
    /**
     * Must be called inside a Row, since Modifier.weight needs the RowScope passed in.
     */
    @Composable
    operator fun invoke(`$this$chipRow`: RowScope) {
        val isClear = widget.labelBind == null
        // "不关联" chip — clears labelBind; takes an equal share of the row.
        SourceChip(
            label = "不关联",
            selected = isClear,
            onClick = {
                onUpdate(widget.copy(labelBind = null))
                onBack()
            },
            modifier = with(`$this$chipRow`) { Modifier.weight(1f) }
        )
    }
}
