/*
 * Long-press start for a dock item: it sets the shared moving flag, plays a long-press haptic,
 * then calls onLayoutStart; the press offset is unused.
 */
package com.talleto.launcher.dock

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Dock 图标长按：进入移动态 + 触觉反馈 + 通知排版开始 */
private class DockItemLayoutStart(
    private val view: View,
    private val onLayoutStart: () -> Unit,
    private val moving: MutableState<Boolean>
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        // Set before the callback, so onLayoutStart already sees moving as true.
        moving.value = true
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        onLayoutStart()
    }
}
