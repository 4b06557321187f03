/*
 * Starts a drag by setting the shared dragging flag, playing a long-press haptic and then calling
 * the start callback; the touch offset goes unused.
 */
package com.talleto.launcher.dock

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class DockBarDragStartHandler(
    private val view: View,
    private val onBarDragStart: () -> Unit,
    private val draggingState: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // The flag is set before the callback runs, so the callback already sees it as true.
        draggingState.value = true
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        onBarDragStart()
    }
}
