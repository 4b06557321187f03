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
    // Only the Y job is returned; cancelling it leaves this X animation running.
    launch { animateViewportCenterX(startVp, targetX, viewport) }
    return launch { animateViewportCenterY(startVp, targetY, viewport) }
}
