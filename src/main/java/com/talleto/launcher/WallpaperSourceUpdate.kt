/*
 * Holds one WallpaperSource and writes it through LauncherRepository.setWallpaperSource when
 * invoked; SkinDeleteTask writes SYSTEM through the same call directly.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.WallpaperSource

internal class WallpaperSourceUpdate(
    private val context: Context,
    private val source: WallpaperSource,
) {
    suspend operator fun invoke() {
        LauncherRepository.setWallpaperSource(context, source)
    }
}
