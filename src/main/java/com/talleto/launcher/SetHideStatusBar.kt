package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.action.StatusBarPolicy
import com.talleto.launcher.data.LauncherRepository

/**
 * A true value for hide is forwarded as is; nothing here changes the window. Where
 * WRITE_SECURE_SETTINGS is granted, the device-wide status-bar policy follows the setting too.
 */
internal suspend fun setHideStatusBar(context: Context, hide: Boolean) {
    LauncherRepository.setHideStatusBar(context, hide)
    if (StatusBarPolicy.canWrite(context)) StatusBarPolicy.apply(context, hide)
}
