/*
 * Forwards the snap-to-grid flag to LauncherRepository as given, inside the caller's coroutine.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

internal suspend fun setSnapToGrid(context: Context, enabled: Boolean) {
    LauncherRepository.setSnapToGrid(context, enabled)
}
