/*
 * Animation frame callback that writes each value into the viewport's centerY and ignores
 * velocity.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class ViewportCenterYUpdater(
    private val viewport: MutableState<ViewportState>
) : (Float, Float) -> Unit {

    override fun invoke(current: Float, velocity: Float) {
        // Copying the latest state preserves centerX, which may be animating concurrently.
        viewport.value = viewport.value.copy(centerY = current)
    }
}
