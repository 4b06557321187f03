/*
 * Click handler that sends onUpdate a copy of the captured widget with shapeKind set to RECTANGLE,
 * keeping every other field as captured.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.ShapeKind
import com.talleto.launcher.data.WidgetData

internal class ManageRectangleShapeUpdate(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
) : () -> Unit {
    override fun invoke() {
        onUpdate(widget.copy(shapeKind = ShapeKind.RECTANGLE))
    }
}
