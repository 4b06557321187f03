/*
 * Animates the viewport home: centerX and centerY go to 0 and scale goes to 1 in three coroutines
 * launched in the caller's scope, all driven by one tween spec so they move in step.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun CoroutineScope.goHomeStep(
    start: ViewportState,
    spec: TweenSpec<Float>,
    viewport: MutableState<ViewportState>
) {
    launch {
        // Each frame copies the current viewport value rather than start, so the other two
        // coroutines' concurrent updates are kept and not overwritten.
        animate(
            initialValue = start.centerX,
            targetValue = 0f,
            animationSpec = spec
        ) { value, _ ->
            viewport.value = viewport.value.copy(centerX = value)
        }
    }
    launch {
        animate(
            initialValue = start.centerY,
            targetValue = 0f,
            animationSpec = spec
        ) { value, _ ->
            viewport.value = viewport.value.copy(centerY = value)
        }
    }
    launch {
        animate(
            initialValue = start.scale,
            targetValue = 1f,
            animationSpec = spec
        ) { value, _ ->
            viewport.value = viewport.value.copy(scale = value)
        }
    }
}
