package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

/**
 * A true value for hide is forwarded as is; nothing here changes the window.
 */
internal suspend fun setHideStatusBar(context: Context, hide: Boolean) {
    LauncherRepository.setHideStatusBar(context, hide)
}
