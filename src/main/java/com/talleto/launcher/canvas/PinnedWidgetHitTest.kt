/*
 * Maps a screen touch point to the id of a widget under it. It answers only while edit mode and
 * multi-select mode are both on, and returns null otherwise or when nothing is hit. The point is
 * converted to world coordinates around the view's center. The widget list is then searched from
 * last to first, skipping pinned widgets and widgets with a parent shape, so the last-listed match
 * wins.
 */
package com.talleto.launcher.canvas

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.notify.NotifyMessage

internal class PinnedWidgetHitTest(
    private val view: View,
    private val viewportState: MutableState<ViewportState>,
    private val editModeState: MutableState<Boolean>,
    private val multiSelectModeState: MutableState<Boolean>,
    private val widgetsState: MutableState<List<WidgetData>>,
    private val notifications: Map<String, List<NotifyMessage>>,
) : (Offset) -> String? {
    // Topmost unpinned top-level widget under the point; only while multi-selecting in edit mode.
    override fun invoke(offset: Offset): String? {
        if (!readEditMode(editModeState) || !multiSelectModeState.value) return null
        val viewCenter = Offset(view.width / 2f, view.height / 2f)
        val worldPt = screenToWorld(viewportState.value, offset, viewCenter)
        // Bounds are inclusive on all four edges. A status-bar shape is tested against the full
        // view width instead of its stored width.
        return readWidgets(widgetsState).asReversed().find { w ->
            !w.pinned && w.parentShapeId == null &&
            (readEditMode(editModeState) || widgetDailyVisible(notifications, w)) &&
            worldPt.x >= w.x && worldPt.x <= w.x + (if (w.isStatusBarShape) view.width.toFloat() else w.width) &&
            worldPt.y >= w.y && worldPt.y <= w.y + w.height
        }?.id
    }
}
