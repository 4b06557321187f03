/*
 * Cancels a bar drag by clearing dragging and zeroing dragOff, so no leftover offset is added to
 * the bar's base position later.
 */
package com.talleto.launcher.dock

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** 拖拽取消：清除残留拖拽状态 */
private class DockBarDragReset(
    private val dragging: MutableState<Boolean>,
    private val dragOff: MutableState<Offset>
) : () -> Unit {

    override fun invoke() {
        dragging.value = false
        dragOff.value = Offset.Zero
    }
}
