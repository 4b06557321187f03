/*
 * Removes an exiting widget by id once its exit ends.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.WidgetData

/**
 * 退场结束回调:把该 exiting 组件从 [exitingWidgets] 移除。
 */
internal class ExitingWidgetRemover(
    private val exitingWidgets: MutableState<List<WidgetData>>
) : (String) -> Unit {
  override fun invoke(id: String) {
    // A new filtered list is assigned that drops every entry with this id. An unknown id leaves
    // the contents unchanged.
    exitingWidgets.value = exitingWidgets.value.filter { it.id != id }
  }
}
