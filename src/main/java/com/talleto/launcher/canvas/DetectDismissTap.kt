/*
 * Detects taps in this pointer scope and calls onDismiss on every tap, whatever its position.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectDismissTap(onDismiss: () -> Unit) {
    detectTapGestures(onTap = TapDismissHandler(onDismiss))
}
