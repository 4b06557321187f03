/*
 * Forwards the pull-down notifications toggle to the launcher repository, adding no logic.
 */
package com.talleto.launcher

import android.content.Context

import com.talleto.launcher.data.LauncherRepository

suspend fun setPullDownNotifications(context: Context, enabled: Boolean) {
    LauncherRepository.setPullDownNotifications(context, enabled)
}
