/*
 * Forwards the notifications on/off flag to LauncherRepository; the call suspends until the
 * repository returns.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

internal suspend fun setNotificationsEnabled(context: Context, enabled: Boolean) {
    LauncherRepository.setNotificationsEnabled(context, enabled)
}
