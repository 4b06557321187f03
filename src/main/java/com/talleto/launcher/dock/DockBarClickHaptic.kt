/*
 * Wraps onBarClick as a tap handler that ignores the touch offset, plays a long-press haptic
 * first, then runs the click callback.
 */
package com.talleto.launcher.dock

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.ui.geometry.Offset

private class DockBarClickHaptic(
    private val view: View,
    private val onBarClick: () -> Unit
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        onBarClick()
    }
}
