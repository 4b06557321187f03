/*
 * Callback for animate that writes each frame's value into the viewport's centerX and keeps the
 * other fields; the second argument is ignored.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

private class PortalJumpSetCenterX(
    private val viewport: MutableState<ViewportState>
) : (Float, Float) -> Unit {
    override fun invoke(animatedX: Float, @Suppress("UNUSED_PARAMETER") animatedY: Float) {
        viewport.value = viewport.value.copy(centerX = animatedX)
    }
}
