/*
 * Draws a two-chip shape picker in a RowScope, with rectangle and circle chips at weight 1f each
 * so they split the row evenly. A chip is selected when widget.shapeKind matches its shape.
 * Clicking it sends onUpdate a copy of the widget with that shape.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.ShapeKind
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.SourceChip

internal class ManageShapeChipRow(
    private val widget: WidgetData,
    private val onUpdate: (WidgetData) -> Unit,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(scope: RowScope) {
        with(scope) {
            // Keying on onUpdate and widget means the handler copies from the current widget, not
            // from one captured on an earlier composition.
            val onRectangleClick = remember(onUpdate, widget) {
                ManageRectangleShapeUpdate(onUpdate, widget)
            }
            SourceChip(
                label = "矩形",
                selected = (widget.shapeKind == ShapeKind.RECTANGLE),
                onClick = onRectangleClick,
                modifier = Modifier.weight(1f),
            )
            val onCircleClick = remember(onUpdate, widget) {
                ManageCircleShapeUpdate(onUpdate, widget)
            }
            SourceChip(
                label = "圆形",
                selected = (widget.shapeKind == ShapeKind.CIRCLE),
                onClick = onCircleClick,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
