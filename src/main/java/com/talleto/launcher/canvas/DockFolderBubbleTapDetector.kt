package com.talleto.launcher.canvas

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes taps on the panel so they do not reach the layer behind it.
private suspend fun PointerInputScope.detectDockFolderBubbleTaps() {
    // Only onTap is set, so long press and double tap have no handlers here.
    detectTapGestures(
        onTap = DockFolderBubbleIgnoreTap
    )
}
