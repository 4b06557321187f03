/*
 * Closes the settings panel on any tap. The tap position passed in is ignored.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class CloseSettingsOnTap(
    private val settingsOpen: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(p1: Offset) {
        settingsOpen.value = false
    }
}
