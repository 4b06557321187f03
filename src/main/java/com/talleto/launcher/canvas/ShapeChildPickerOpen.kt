/*
 * Binds a widget and picker state so a no-argument callback can store that widget's id in
 * shapeChildPickerFor.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.WidgetData

/** Opens the shape-children picker for this widget. */
internal class ShapeChildPickerOpen(
    private val widget: WidgetData,
    private val shapeChildPickerFor: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        setShapeChildPickerFor(shapeChildPickerFor, widget.id)
    }
}
