/*
 * Click handler that sends onUpdate a copy of the captured widget with shapeKind set to CIRCLE.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.ShapeKind
import com.talleto.launcher.data.WidgetData

internal class ManageCircleShapeUpdate(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
) : () -> Unit {
    override fun invoke() {
        onUpdate(widget.copy(shapeKind = ShapeKind.CIRCLE))
    }
}
