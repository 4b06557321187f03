/*
 * Forwards a tap as the widget's id, skipping it when downOnChild is true at the moment the action
 * runs.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.WidgetData

private class WidgetSlotTapAction(
    private val onWidgetTap: (String) -> Unit,
    private val widget: WidgetData,
    private val downOnChild: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!downOnChild.value) {
            onWidgetTap(widget.id)
        }
    }
}
