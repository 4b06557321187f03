/*
 * Reports a long press as the widget's id only when neither downOnChild nor downOnTaskbarIcon is
 * set at the moment it runs.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.WidgetData

private class WidgetSlotLongPressAction(
    private val onWidgetLongPress: (String) -> Unit,
    private val widget: WidgetData,
    private val downOnChild: MutableState<Boolean>,
    private val downOnTaskbarIcon: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!downOnChild.value && !downOnTaskbarIcon.value) {
            onWidgetLongPress(widget.id)
        }
    }
}
