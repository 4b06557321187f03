/*
 * Detects taps in this pointer scope and hands each one to a handler that does nothing.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectNoopTap() {
    detectTapGestures(onTap = NoopTapHandler)
}
