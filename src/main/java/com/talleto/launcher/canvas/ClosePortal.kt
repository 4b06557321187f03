/*
 * Moves the viewport from start to target by launching three parallel coroutines in the caller's
 * scope, one each for centerX, centerY and scale, all sharing one tween spec. The function returns
 * as soon as they are launched and does not wait for them to finish.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Animates centerX, centerY and scale of the viewport from [start] to [target] in parallel. */
internal fun CoroutineScope.closePortalAnimation(
    start: ViewportState,
    target: ViewportState,
    spec: TweenSpec<Float>,
    viewport: MutableState<ViewportState>,
) {
    launch {
        // Each frame copies the latest viewport.value rather than start, so it keeps the values
        // the other two animations have just written.
        animate(start.centerX, target.centerX, animationSpec = spec) { value, _ ->
            viewport.value = viewport.value.copy(centerX = value)
        }
    }
    launch {
        animate(start.centerY, target.centerY, animationSpec = spec) { value, _ ->
            viewport.value = viewport.value.copy(centerY = value)
        }
    }
    launch {
        animate(start.scale, target.scale, animationSpec = spec) { value, _ ->
            viewport.value = viewport.value.copy(scale = value)
        }
    }
}
