/*
 * Lists the pinned children of one shape that should actually render. A child qualifies when its
 * parentShapeId matches; in edit mode every such child is kept, otherwise only those that
 * childDailyVisible accepts.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.notify.NotifyMessage

/**
 * 某形体下"实际会被渲染"的子件：编辑模式下全部显示，否则按每日可见性筛选。
 */
internal class PinnedWidgetVisibility(
    private val widgets: MutableState<List<WidgetData>>,
    private val editMode: MutableState<Boolean>,
    private val autoVis: HashMap<String, Boolean>,
    private val notifications: Map<String, List<NotifyMessage>>,
    private val settledVis: MutableState<Map<String, Boolean>>
) : (String) -> List<WidgetData> {
    override fun invoke(shapeId: String): List<WidgetData> {
        // Edit mode short-circuits, so childDailyVisible is not called while editing. The result
        // keeps the order of widgets.value.
        return widgets.value.filter { w ->
            w.parentShapeId == shapeId &&
                (editMode.value || childDailyVisible(autoVis, notifications, settledVis, w))
        }
    }
}
