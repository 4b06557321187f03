/*
 * Saves whether double-tap locking is on by passing the flag to LauncherRepository.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

internal suspend fun applyDoubleTapLock(context: Context, active: Boolean) {
    LauncherRepository.setDoubleTapLock(context, active)
}
