/*
 * Turns the double-tap lock setting off by writing false through LauncherRepository.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

internal suspend fun disableDoubleTapLock(context: Context) {
    LauncherRepository.setDoubleTapLock(context, false)
}
