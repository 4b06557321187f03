/*
 * Animates the viewport's horizontal center from the start state to targetX over 260 ms, starting
 * from zero velocity.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

internal suspend fun animateViewportCenterX(
    startVp: ViewportState,
    targetX: Float,
    viewport: MutableState<ViewportState>
) {
    // Each frame, the updater writes the animated value into the viewport's centerX.
    animate(
        initialValue = startVp.centerX,
        targetValue = targetX,
        initialVelocity = 0f,
        animationSpec = tween(durationMillis = 260, easing = emphasizedEasing),
        block = ViewportCenterXUpdater(viewport)
    )
}
