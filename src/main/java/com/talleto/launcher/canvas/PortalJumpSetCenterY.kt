/*
 * Callback for animate that writes each frame's value into the viewport's centerY and keeps the
 * other fields; the velocity argument is ignored.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

private class PortalJumpSetCenterY(
    private val viewport: MutableState<ViewportState>
) : (Float, Float) -> Unit {
    override fun invoke(animatedY: Float, @Suppress("UNUSED_PARAMETER") velocity: Float) {
        viewport.value = viewport.value.copy(centerY = animatedY)
    }
}
