/*
 * Ties a card's alpha and scale to the pop animation: pop 0 gives 40% alpha and 92% scale, and pop
 * 1 gives full opacity and size.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class CardFadeGraphicsLayer(private val pop: Animatable<Float, AnimationVector1D>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Clamped so that a pop value outside 0..1 still gives a legal alpha.
        graphicsLayer.alpha = (0.4f + 0.6f * pop.value).coerceIn(0f, 1f)
        val s = 0.92f + 0.08f * pop.value
        graphicsLayer.scaleX = s
        graphicsLayer.scaleY = s
    }
}
