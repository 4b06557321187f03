/*
 * Turns a pinch resize of one widget into a function of the edit state, passing the axis scales
 * and relative motion to pinchResizeWidget.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.unit.Density

/** 双指缩放改构件尺寸。 */
internal class PinchResizeEdit(
    private val widgetTarget: String,
    private val axis: PinchAxis,
    private val density: Density,
) : (CanvasEditState) -> Unit {
    override fun invoke(editState: CanvasEditState) {
        pinchResizeWidget(editState, widgetTarget, axis.scaleX, axis.scaleY, axis.relMotionX, axis.relMotionY, density)
    }
}
