/*
 * Sets scaleX and scaleY to one shared factor, enlarging the layer uniformly.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * 1.12 makes it 12% larger.
 */
private const val WIDGET_SLOT_DRAG_PREVIEW_SCALE = 1.12f

private object WidgetSlotScaleUp : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.scaleX = WIDGET_SLOT_DRAG_PREVIEW_SCALE
        scope.scaleY = WIDGET_SLOT_DRAG_PREVIEW_SCALE
    }
}
