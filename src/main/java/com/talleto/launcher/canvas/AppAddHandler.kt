/*
 * Handles a tap that adds an app from the drawer to the desktop: it closes the drawer through the
 * shared closeDrawer helper, then stores an APP placement request for that app in pendingAppAdd.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.WidgetType

import kotlinx.coroutines.CoroutineScope

/** 从抽屉把应用添加到桌面 */
internal class AppAddHandler(
    private val scope: CoroutineScope,
    private val drawerProgress: Animatable<Float, AnimationVector1D>,
    private val sys: SystemOps,
    private val drawerOpen: MutableState<Boolean>,
    private val drawerSettled: MutableState<Boolean>,
    private val pendingAppAdd: MutableState<AppAddRequest?>,
) : (AppInfo) -> Unit {
    override fun invoke(app: AppInfo) {
        // 关闭抽屉后发起添加应用的请求
        closeDrawer(scope, drawerProgress, sys, drawerOpen, drawerSettled)
        // Overwrites any request already pending, so only the latest tapped app is kept; the first
        // argument of the request is passed as null.
        pendingAppAdd.value = AppAddRequest(null, PlacementPayload(WidgetType.APP, app))
    }
}
