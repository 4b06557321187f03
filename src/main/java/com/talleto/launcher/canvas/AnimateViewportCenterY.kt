/*
 * Animates the viewport's vertical center from the start state to targetY over 260 ms, starting
 * from zero velocity.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

internal suspend fun animateViewportCenterY(
    startVp: ViewportState,
    targetY: Float,
    viewport: MutableState<ViewportState>
) {
    // Each frame, the updater writes the animated value into the viewport's centerY.
    animate(
        initialValue = startVp.centerY,
        targetValue = targetY,
        initialVelocity = 0f,
        animationSpec = tween(durationMillis = 260, easing = emphasizedEasing),
        block = ViewportCenterYUpdater(viewport)
    )
}
