/*
 * Shows one equal-weight chip per refresh interval in minutes; a chip is selected when
 * netRefreshMin equals its value, and clicking it stores that value through onUpdate.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.SourceChip

@Composable
fun RowScope.NetTextSourceChips(widget: WidgetData, onUpdate: (WidgetData) -> Unit) {
    // A netRefreshMin outside this list, such as 10, leaves every chip unselected.
    for (min in listOf(1, 5, 15, 30, 60)) {
        SourceChip(
            label = "${min}分", selected = widget.netRefreshMin == min, modifier = Modifier.weight(1f),
            onClick = remember(onUpdate, widget, min) { { onUpdate(widget.copy(netRefreshMin = min)) } },
        )
    }
}
