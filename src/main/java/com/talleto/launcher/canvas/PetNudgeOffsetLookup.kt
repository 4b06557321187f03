/*
 * Adapts the controller's per-widget nudge map into a plain (String) -> Offset function for layers
 * expecting one.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

import com.talleto.launcher.pet.PetController

// 桌宠对部件的推移偏移，无记录时为零
class PetNudgeOffsetLookup(private val petController: PetController) : (String) -> Offset {
    override fun invoke(id: String): Offset = petController.widgetNudge.value[id] ?: Offset.Zero
}
