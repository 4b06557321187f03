package com.talleto.launcher.canvas

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps without acting on them.
private suspend fun detectTapToDismiss(scope: PointerInputScope) {
    // Suspends for the pointer input's lifetime, handling each tap in turn.
    scope.detectTapGestures(onTap = GlobalSearchNoTap)
}
