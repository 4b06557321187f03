/*
 * Launches an app tapped in the drawer: it closes the drawer, records the package as recently used
 * in a coroutine on the shared scope, and then runs an OPEN_APP action for that package.
 */
package com.talleto.launcher.canvas

import android.content.Context

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import com.talleto.launcher.action.ActionExecutor
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.WidgetAction

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 在抽屉中点击应用时启动该应用 */
internal class AppLaunchHandler(
    private val scope: CoroutineScope,
    private val context: Context,
    private val drawerProgress: Animatable<Float, AnimationVector1D>,
    private val sys: SystemOps,
    private val drawerOpen: MutableState<Boolean>,
    private val drawerSettled: MutableState<Boolean>,
) : (AppInfo) -> Unit {
    override fun invoke(app: AppInfo) {
        // 先关闭抽屉
        closeDrawer(scope, drawerProgress, sys, drawerOpen, drawerSettled)
        // 记录到最近使用
        scope.launch { LauncherRepository.pushRecentApp(context, app.packageName) }
        // The recent-app write is launched and not awaited, so the app is started without waiting
        // for it to finish; the action carries only the package name as its argument.
        ActionExecutor.execute(context, WidgetAction("OPEN_APP", app.packageName))
    }
}
