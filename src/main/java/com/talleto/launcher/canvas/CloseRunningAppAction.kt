/*
 * A click callback for the taskbar icon menu: it dismisses the menu, asks RunningAppsProvider to
 * close the task by the target app's package name, then shows a short toast with the app's label.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.talleto.launcher.widget.RunningAppsProvider

internal class CloseRunningAppAction(
    private val context: Context,
    private val target: TaskbarIconMenuTarget,
    private val taskbarIconMenu: MutableState<TaskbarIconMenuTarget?>,
) : () -> Unit {
    override fun invoke() {
        setTaskbarIconMenu(taskbarIconMenu, null)
        RunningAppsProvider.closeTask(context, target.app.packageName)
        Toast.makeText(context, "已关闭「${target.app.label}」", Toast.LENGTH_SHORT).show()
    }
}
