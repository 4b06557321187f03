/*
 * Glides the viewport horizontally after a fling by handing centerX to flingAxis.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Velocity

internal suspend fun flingViewportX(
    start: ViewportState,
    velocity: Velocity,
    invScale: Float,
    viewport: MutableState<ViewportState>,
) {
    // The velocity is negated and scaled, so velocity.x 1000 with invScale 0.5 passes -500.
    flingAxis(
        start.centerX,
        -velocity.x * invScale,
        start.scale,
        { v -> viewport.value = viewport.value.copy(centerX = v) },
    )
}
