/*
 * A click callback that dismisses the taskbar icon menu by setting its target to null.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class ClearTaskbarIconMenuAction(
    private val taskbarIconMenu: MutableState<TaskbarIconMenuTarget?>,
) : () -> Unit {
    override fun invoke() {
        setTaskbarIconMenu(taskbarIconMenu, null)
    }
}
