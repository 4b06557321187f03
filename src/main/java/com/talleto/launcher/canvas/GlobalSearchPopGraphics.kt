package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * Fades and gently scales the bar in as it pops up, read at draw time.
 */
private class GlobalSearchPopGraphics(
    private val pop: Animatable<Float, AnimationVector1D>
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        val t = pop.value
        // Alpha runs from 0.3 at t=0 to 1 at t=1.
        graphicsLayer.alpha = 0.3f + t * 0.7f
        // Scale runs from 0.92 to 1; t=0.5 gives 0.96.
        val s = 0.92f + t * 0.08f
        graphicsLayer.scaleX = s
        graphicsLayer.scaleY = s
    }
}
