/*
 * Reads a widget's nudge offset by id from petController's current map.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

import com.talleto.launcher.pet.PetController

/**
 * 小组件推动位移查找:按 id 读 petController.widgetNudge,没有记录时为零位移。
 */
internal class WidgetNudgeLookup(private val petController: PetController) : (String) -> Offset {
  /**
   * Ids missing from the map get Offset.Zero, never null.
   */
  override fun invoke(id: String): Offset =
      petController.widgetNudge.value[id] ?: Offset.Zero
}
