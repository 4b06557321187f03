/*
 * Turns the double-tap lock on by passing true to LauncherRepository.setDoubleTapLock.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

internal suspend fun enableDoubleTapLock(context: Context) {
    LauncherRepository.setDoubleTapLock(context, true)
}
