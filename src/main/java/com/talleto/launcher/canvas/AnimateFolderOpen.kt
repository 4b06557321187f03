package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal fun CoroutineScope.animateFolderOpen(
    startVp: ViewportState,
    targetX: Float,
    viewport: MutableState<ViewportState>,
    targetY: Float
): Job {
    // Both animations run under the returned job; cancelling it stops X and Y together.
    return launch {
        launch { animateViewportCenterX(startVp, targetX, viewport) }
        animateViewportCenterY(startVp, targetY, viewport)
    }
}
