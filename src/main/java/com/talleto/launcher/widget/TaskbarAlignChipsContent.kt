/*
 * Draws three equal-width chips for choosing the taskbar alignment. Each chip gets a
 * TaskbarAlignClick, which writes the choice back as a full widget copy through onUpdate.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.SourceChip

/** 任务栏——对齐方式（图标组贴框左/中/右） */
@Composable
internal fun RowScope.TaskbarAlignChipsContent(
    widget: WidgetData,
    onUpdate: (WidgetData) -> Unit
) {
    // A null taskbarAlign counts as CENTER, so the centre chip shows as selected until another
    // value is stored. remember is keyed on widget, so a handler is rebuilt whenever the widget
    // changes.
    listOf("LEFT" to "左对齐", "CENTER" to "中对齐", "RIGHT" to "右对齐").forEach { (value, label) ->
        SourceChip(
            label = label,
            selected = (widget.taskbarAlign ?: "CENTER") == value,
            modifier = Modifier.weight(1f),
            onClick = remember(onUpdate, widget, value) { TaskbarAlignClick(onUpdate, widget, value) }
        )
    }
}
