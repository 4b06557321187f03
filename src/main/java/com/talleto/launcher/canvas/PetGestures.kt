/*
 * Starts pet touch handling on a pointer input scope, calling handlePetTouch once for each
 * gesture, and only when the pet is enabled. The pending-tap time and position states passed in
 * here are the same ones that petTapAfterDelay later reads and clears.
 */
package com.talleto.launcher.canvas

import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.notify.NotifyMessage
import com.talleto.launcher.pet.PetController

/**
 * 宠物手势层：仅在启用宠物时，对每个手势运行宠物手势处理。
 */
internal suspend fun PointerInputScope.petGestures(
    settings: LauncherSettings,
    inputActive: Boolean,
    petController: PetController,
    viewport: MutableState<ViewportState>,
    view: View,
    density: Density,
    editMode: MutableState<Boolean>,
    widgets: MutableState<List<WidgetData>>,
    notifications: Map<String, List<NotifyMessage>>,
    lastPetTapMs: MutableState<Long>,
    petPendingTapMs: MutableState<Long>,
    petPendingTapPos: MutableState<Offset>,
) {
    // The setting is read once, when this function starts. If the pet is off, the function returns
    // and no gesture loop runs, so a later change only takes effect if the function is started
    // again.
    if (!settings.petEnabled) return
    // awaitEachGesture repeats the block for each new gesture. It waits for all pointers to lift
    // before it starts the next one.
    awaitEachGesture {
        handlePetTouch(
            inputActive = inputActive,
            petController = petController,
            viewport = viewport,
            view = view,
            density = density,
            editMode = editMode,
            widgets = widgets,
            notifications = notifications,
            lastPetTapMs = lastPetTapMs,
            petPendingTapMs = petPendingTapMs,
            petPendingTapPos = petPendingTapPos,
        )
    }
}
