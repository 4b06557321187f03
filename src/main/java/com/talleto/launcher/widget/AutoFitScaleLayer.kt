/*
 * Builds a layer block scaling by fx horizontally, fy vertically.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.graphics.GraphicsLayerScope

internal fun AutoFitScaleLayer(fx: Float, fy: Float): GraphicsLayerScope.() -> Unit = {
    scaleX = fx
    scaleY = fy
}
