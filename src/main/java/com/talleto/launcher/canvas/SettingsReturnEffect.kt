/*
 * Calls the pet's optional return-to-desktop hook when settings were open on the previous call and
 * are now closed.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.pet.PetController

suspend fun settingsReturnEffect(
    prevSettingsOpen: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    petController: PetController
) {
    if (prevSettingsOpen.value && !settingsOpen.value) {
        petController.onReturnToDesktop?.invoke()
    }
    // Storing the latest value on every call means later calls with settings still closed fire
    // nothing.
    prevSettingsOpen.value = settingsOpen.value
}
