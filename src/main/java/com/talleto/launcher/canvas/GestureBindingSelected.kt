/*
 * Applies the chosen gesture action to this slot, then clears the edit slot, which closes the
 * action sheet.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/** 选中手势绑定动作。 */
internal class GestureBindingSelected(
    private val actions: LauncherActions,
    private val slot: String,
    private val gestureEditSlot: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        actions.onSetGestureBinding(slot, value)
        gestureEditSlot.value = null
    }
}
