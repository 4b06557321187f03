/*
 * Draws a chip that is selected while netUrl is null and shares the row width by weight; clicking
 * it clears netUrl and netPath through onUpdate, then calls onBack.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.SourceChip

@Composable
fun RowScope.NetTextClearChip(widget: WidgetData, onUpdate: (WidgetData) -> Unit, onBack: () -> Unit) {
    SourceChip(
        label = "清除网络文字（恢复静态内容）", selected = widget.netUrl == null, modifier = Modifier.weight(1f),
        onClick = remember(onUpdate, widget, onBack) {
            {
                // Both fields go in one copy, so a single onUpdate never leaves only one of them
                // cleared.
                onUpdate(widget.copy(netUrl = null, netPath = null))
                onBack()
            }
        },
    )
}
