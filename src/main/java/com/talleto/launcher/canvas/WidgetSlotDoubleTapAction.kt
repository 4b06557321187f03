/*
 * Wraps a double-tap callback so it reports the widget's id, but only when the press did not start
 * on a child.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.WidgetData

private class WidgetSlotDoubleTapAction(
    private val onWidgetDoubleTap: (String) -> Unit,
    private val widget: WidgetData,
    private val downOnChild: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!downOnChild.value) {
            onWidgetDoubleTap(widget.id)
        }
    }
}
