/*
 * Returns the widgets whose parentShapeId matches the given shape id. The widget list and the edit
 * flag are read from state on every call, so results follow later changes.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.notify.NotifyMessage

/**
 * 遍历画布挂件,返回 parentShapeId 指向 [shapeId] 的子组件;
 * 非编辑态下只保留日程显隐判定为可见的子组件。
 */
internal class ChildWidgetsOf(
    private val widgets: MutableState<List<WidgetData>>,
    private val editMode: MutableState<Boolean>,
    private val autoVis: HashMap<String, Boolean>,
    private val notifications: Map<String, List<NotifyMessage>>,
    private val settledVis: MutableState<Map<String, Boolean>>
) : (String) -> List<WidgetData> {
  /**
   * In edit mode every child is kept. Otherwise the || short-circuits into childDailyVisible, so
   * that check runs only outside edit mode.
   */
  override fun invoke(shapeId: String): List<WidgetData> =
      widgets.value.filter { w -> w.parentShapeId == shapeId &&
          (editMode.value || childDailyVisible(autoVis, notifications, settledVis, w)) }
}
