/*
 * Dismiss callback that nulls the edit slot, so the gesture action sheet is no longer composed.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/** 清除手势编辑 slot。 */
internal class GestureEditDismiss(
    private val gestureEditSlot: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        gestureEditSlot.value = null
    }
}
