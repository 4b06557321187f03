/*
 * Draws five equal-width chips for how far back an app counts as running. Each chip gets a
 * TaskbarWindowClick that stores its minute value through onUpdate.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.SourceChip

/** 任务栏——显示窗口（多久内用过算「运行中」） */
@Composable
internal fun RowScope.TaskbarWindowChipsContent(
    widget: WidgetData,
    onUpdate: (WidgetData) -> Unit
) {
    // Values are minutes, for example 24 * 60 = 1440 for the 24-hour chip. Selection needs an
    // exact match, so a stored value not in this list leaves no chip selected.
    listOf(10 to "10分", 60 to "1时", 180 to "3时", 480 to "8时", 24 * 60 to "24时").forEach { (min, label) ->
        SourceChip(
            label = label,
            selected = widget.taskbarWindowMin == min,
            modifier = Modifier.weight(1f),
            onClick = remember(onUpdate, widget, min) { TaskbarWindowClick(onUpdate, widget, min) }
        )
    }
}
