/*
 * Starts a viewport fling as two coroutines in the caller's scope, one per axis, both writing to
 * one shared viewport state; the call returns once both are launched, not when they finish.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun CoroutineScope.flingStep(
    start: ViewportState,
    velocity: Velocity,
    invScale: Float,
    viewport: MutableState<ViewportState>
) {
    // Both axes decay in parallel.
    launch { flingViewportX(start, velocity, invScale, viewport) }
    launch { flingViewportY(start, velocity, invScale, viewport) }
}
