/*
 * Exposes LauncherRepository.loadSystemWallpaper as a package-internal suspend function, returning
 * its result unchanged.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

internal suspend fun loadSystemWallpaper(context: Context) = LauncherRepository.loadSystemWallpaper(context)
