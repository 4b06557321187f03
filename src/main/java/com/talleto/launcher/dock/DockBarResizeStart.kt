/*
 * Begins a resize: it plays a long-press haptic, notifies onBarResizeStart, then seeds resizeW and
 * resizeH with the current size so the move steps start from it.
 */
package com.talleto.launcher.dock

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** 缩放开始：触觉反馈并记录当前宽高 */
private class DockBarResizeStart(
    private val view: View,
    private val onBarResizeStart: () -> Unit,
    private val curW: Float,
    private val curH: Float,
    private val resizeW: MutableState<Float?>,
    private val resizeH: MutableState<Float?>
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        onBarResizeStart()
        // The touch offset is ignored; only the bar's size at the start is recorded.
        resizeW.value = curW
        resizeH.value = curH
    }
}
