/*
 * Submits the entered pet name and owner title, trimming each and falling back to a fixed default
 * when a field is empty after trimming.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

private class OneTapSubmit(
    private val actions: LauncherActions,
    private val petName: MutableState<String>,
    private val ownerTitle: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        actions.onOneTapSubmitNames.invoke(
            petName.value.trim().ifEmpty { "小雪" },
            ownerTitle.value.trim().ifEmpty { "主人" },
        )
    }
}
