/*
 * Text-change callback that writes the edited pet name into its state, then calls
 * onOneTapTouchNames.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class PetNameSubmit(
    private val actions: LauncherActions,
    private val petName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        petName.value = it
        actions.onOneTapTouchNames.invoke()
    }
}
