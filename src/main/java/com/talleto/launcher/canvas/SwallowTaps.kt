/*
 * Detects taps on the element and hands them to IgnoreTap, so they are used up without any action.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.swallowTaps() {
    detectTapGestures(onTap = IgnoreTap)
}
