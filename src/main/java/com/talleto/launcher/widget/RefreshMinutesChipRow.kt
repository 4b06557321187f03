/*
 * Composable that draws one selectable chip per refresh interval inside a caller's row, and
 * tapping a chip reports a copy of the widget with that interval.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.SourceChip

internal class RefreshMinutesChipRow(
    private val widget: WidgetData,
    private val onUpdate: (WidgetData) -> Unit,
) {
    @Composable
    operator fun invoke(row: RowScope) {
        // Fixed choices in minutes, each chip weighted equally; a stored value outside this list,
        // e.g. 10, leaves no chip selected.
        listOf(1, 5, 15, 30, 60).forEach { min ->
            SourceChip(
                label = "${min}分",
                selected = widget.imgRefreshMin == min,
                modifier = with(row) { Modifier.weight(1f) },
                onClick = remember(onUpdate, widget, min) {
                    { onUpdate(widget.copy(imgRefreshMin = min)) }
                },
            )
        }
    }
}
