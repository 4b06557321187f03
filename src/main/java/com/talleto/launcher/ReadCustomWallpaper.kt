/*
 * Returns the custom wallpaper from the repository, or null when it has none.
 */
package com.talleto.launcher

import android.content.Context
import android.graphics.Bitmap

import com.talleto.launcher.data.LauncherRepository

internal fun readCustomWallpaper(context: Context): Bitmap? =
    LauncherRepository.loadCustomWallpaper(context)
