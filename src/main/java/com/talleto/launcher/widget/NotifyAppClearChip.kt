/*
 * Shows a chip that is selected while notifyPkg is null; its click removes notifyPkg through
 * onUpdate and then calls onBack.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.SourceChip

@Composable
fun RowScope.NotifyAppClearChip(widget: WidgetData, onUpdate: (WidgetData) -> Unit, onBack: () -> Unit) {
    SourceChip(
        label = "不关联", selected = widget.notifyPkg == null, modifier = Modifier.weight(1f),
        onClick = remember(onUpdate, widget, onBack) {
            {
                // Only notifyPkg is cleared; labelBind, netUrl and netPath keep their current
                // values.
                onUpdate(widget.copy(notifyPkg = null))
                onBack()
            }
        },
    )
}
