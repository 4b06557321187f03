/*
 * Re-reads three facts the system owns and writes each into the Compose state the caller passes
 * in, so the UI recomposes when one changes. The facts are whether this package is an enabled
 * notification listener, whether it may draw overlays, and whether it is the default home.
 */
package com.talleto.launcher

import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationManagerCompat
import com.talleto.launcher.canvas.isDefaultHome

/** 通知使用权：本应用在已启用的通知监听列表里。 */
internal fun refreshNotificationAccess(context: Context, notificationAuthorized: MutableState<Boolean>) {
    notificationAuthorized.value =
        NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)
}

/** 悬浮窗权限。 */
internal fun refreshOverlayState(context: Context, overlayAuthorized: MutableState<Boolean>) {
    overlayAuthorized.value = Settings.canDrawOverlays(context)
}

/** 是否已设为默认桌面。 */
internal fun refreshDefaultHomeState(context: Context, defaultHome: MutableState<Boolean>) {
    defaultHome.value = isDefaultHome(context)
}
