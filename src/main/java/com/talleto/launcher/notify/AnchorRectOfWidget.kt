/*
 * Supplies, as a callable, the on-screen rectangle of a widget: a top-level widget gets its own
 * screen rectangle, while a widget inside a parent shape is placed relative to that parent's
 * screen rectangle.
 */
package com.talleto.launcher.notify

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import com.talleto.launcher.canvas.ViewportState
import com.talleto.launcher.data.WidgetData

internal class AnchorRectOfWidget(
    private val w: WidgetData,
    private val viewport: State<ViewportState>,
    private val widgets: List<WidgetData>,
    private val screenW: Float,
    private val screenH: Float,
    private val screenCenter: Offset
) : () -> Rect {
    override fun invoke(): Rect {
        // A parentShapeId with no matching widget in the list yields null, so the widget falls
        // back to its own screen rectangle.
        val parent = w.parentShapeId?.let { pid -> widgets.find { x -> x.id == pid } }
        return if (parent != null) {
            val parentRect = screenRectOf(screenW, screenH, viewport, screenCenter, parent)
            // A pinned parent ignores the viewport zoom, so its children are laid out at scale 1.
            val s = if (parent.pinned) 1f else viewport.value.scale
            val inset = parent.style.contentPadding
            // Child coordinates are local to the parent's padded content area: parent left 100,
            // w.x 10, padding 4 and scale 2 give left 100 + 14 * 2 = 128.
            Rect(
                offset = Offset(
                    x = parentRect.left + (w.x + inset) * s,
                    y = parentRect.top + (w.y + inset) * s
                ),
                size = Size(
                    width = w.width * s,
                    height = w.height * s
                )
            )
        } else {
            screenRectOf(screenW, screenH, viewport, screenCenter, w)
        }
    }
}
