/*
 * Cancels a resize by nulling the pending width and height and zeroing the base shift, so readers
 * fall back to the current size and position.
 */
package com.talleto.launcher.dock

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** 缩放取消：清除残留的拖拽尺寸状态 */
private class DockBarResizeReset(
    private val resizeW: MutableState<Float?>,
    private val resizeH: MutableState<Float?>,
    private val resizeBaseOff: MutableState<Offset>
) : () -> Unit {

    override fun invoke() {
        resizeW.value = null
        resizeH.value = null
        resizeBaseOff.value = Offset.Zero
    }
}
