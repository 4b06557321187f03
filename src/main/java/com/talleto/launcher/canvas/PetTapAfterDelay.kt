/*
 * Fires a pending single tap on the pet after a delay, then clears the pending marker.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.talleto.launcher.pet.PetController
import kotlinx.coroutines.delay

/** 有待处理的单击时，延迟 350ms 后触发。 */
internal suspend fun petTapAfterDelay(
    petController: PetController,
    petPendingTapMs: MutableState<Long>,
    petPendingTapPos: MutableState<Offset>,
) {
    // Zero means no tap is pending, and any other value counts as pending.
    val pending = petPendingTapMs.value != 0L
    if (pending) {
        delay(350)
        val p = petPendingTapPos.value
        // The marker is cleared before onTap, so the same tap is not fired twice.
        petPendingTapMs.value = 0L
        petController.onTap(p)
    }
}
