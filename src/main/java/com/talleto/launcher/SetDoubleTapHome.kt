/*
 * Forwards the enabled flag for double-tap home to LauncherRepository unchanged.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

internal suspend fun setDoubleTapHome(context: Context, enabled: Boolean) {
    LauncherRepository.setDoubleTapHome(context, enabled)
}
