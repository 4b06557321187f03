/*
 * Text-change callback that stores the new owner title, then calls onOneTapTouchNames on the
 * launcher actions.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class OwnerTitleSubmit(
    private val actions: LauncherActions,
    private val ownerTitle: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        ownerTitle.value = it
        actions.onOneTapTouchNames.invoke()
    }
}
