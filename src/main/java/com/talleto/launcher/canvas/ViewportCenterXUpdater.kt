/*
 * Animation frame callback that writes each value into the viewport's centerX and ignores
 * velocity.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class ViewportCenterXUpdater(
    private val viewport: MutableState<ViewportState>
) : (Float, Float) -> Unit {

    override fun invoke(current: Float, velocity: Float) {
        // Copying the latest state preserves centerY, which may be animating concurrently.
        viewport.value = viewport.value.copy(centerX = current)
    }
}
