/*
 * Tweens the viewport's horizontal center from start to target, writing each animation frame into
 * shared viewport state.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState

private suspend fun animateClosePortalX(
    start: ViewportState,
    target: ViewportState,
    spec: TweenSpec<Float>,
    viewport: MutableState<ViewportState>,
) {
    // Copies the current value on every frame, so centerY and scale changes made meanwhile are
    // kept.
    animate(
        initialValue = start.centerX,
        targetValue = target.centerX,
        animationSpec = spec,
    ) { value, _ ->
        viewport.value = viewport.value.copy(centerX = value)
    }
}
