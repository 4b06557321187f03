/*
 * Sets the graphics layer's scale and alpha from a blink progress value.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class MessageAnchorBlinkLayer(private val blink: Float?) : (GraphicsLayerScope) -> Unit {
    override fun invoke(g: GraphicsLayerScope) {
        // With null the layer is unchanged. With a progress of 1 it scales to 1.1 and fades to an
        // alpha of 0.55.
        val progress = blink ?: 0f
        g.scaleX = 1f + progress * 0.1f
        g.scaleY = 1f + progress * 0.1f
        g.alpha = 1f - progress * 0.45f
    }
}
