/*
 * A click callback that dismisses the taskbar icon menu, then calls openAppDetails with the target
 * app's package name.
 */
package com.talleto.launcher.canvas

import android.content.Context

import androidx.compose.runtime.MutableState

internal class OpenAppDetailsAction(
    private val context: Context,
    private val target: TaskbarIconMenuTarget,
    private val taskbarIconMenu: MutableState<TaskbarIconMenuTarget?>,
) : () -> Unit {
    override fun invoke() {
        setTaskbarIconMenu(taskbarIconMenu, null)
        openAppDetails(context, target.app.packageName)
    }
}
