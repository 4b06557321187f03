/*
 * Sets a graphics layer's scale and translation so the viewport centre, in world units, lands on
 * the screen centre.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

internal class GraphicsLayerTransform(
    private val viewport: State<ViewportState>,
    private val screenCenter: Offset
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        val vp = viewport.value
        // With centerX=100, scale=2 and screen centre x=540, sx=340, so world x 100 draws at 540.
        val sx = screenCenter.x - vp.centerX * vp.scale
        val sy = screenCenter.y - vp.centerY * vp.scale
        layer.translationX = sx
        layer.translationY = sy
        layer.scaleX = vp.scale
        layer.scaleY = vp.scale
        layer.transformOrigin = TransformOrigin(0f, 0f)
    }
}
