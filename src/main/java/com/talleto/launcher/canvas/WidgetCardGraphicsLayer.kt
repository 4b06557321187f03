/*
 * Positions and styles a widget layer on screen from the same inputs as CardOffsetCalculator. The
 * layer's top-left goes to screenRect's corner or to the widget's position mapped by
 * worldToScreen. Scale is the viewport scale times up to 15% pop growth, and alpha runs from 0.35
 * at pop 0 to 1 at pop 1.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import com.talleto.launcher.data.WidgetData
import kotlin.jvm.internal.Ref

internal class WidgetCardGraphicsLayer(
    val screenRect: Rect?,
    val viewport: State<ViewportState>,
    val pop: Animatable<Float, AnimationVector1D>,
    val widget: WidgetData,
    val screenCenter: Ref.LongRef
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        val sc = if (screenRect != null) screenRect.topLeft else worldToScreen(viewport.value, Offset(widget.x, widget.y), Offset(screenCenter.element))
        // A screenRect is already in screen units, so the viewport scale is not applied to it.
        val vs = if (screenRect != null) 1f else viewport.value.scale
        val s = vs * (1f + pop.value * 0.15f)
        graphicsLayer.translationX = sc.x
        graphicsLayer.translationY = sc.y
        graphicsLayer.scaleX = s
        graphicsLayer.scaleY = s
        graphicsLayer.alpha = 0.35f + pop.value * 0.65f
        // A top-left origin makes scaling grow right and down from the translated corner.
        graphicsLayer.transformOrigin = TransformOrigin(0f, 0f)
    }
}
