/*
 * Finishes a wallpaper pick. If it failed, an error toast is shown and nothing is stored. If it
 * succeeded, the custom wallpaper version is bumped, the source is set to CUSTOM and a
 * confirmation toast is shown.
 */
package com.talleto.launcher

import android.content.Context
import android.widget.Toast
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.WallpaperSource

internal suspend fun applyPickedWallpaper(ok: Boolean, context: Context) {
    if (!ok) {
        Toast.makeText(context, "壁纸读取失败，请换一张图片", Toast.LENGTH_SHORT).show(); return
    }
    LauncherRepository.bumpCustomWallpaperVersion(context)
    LauncherRepository.setWallpaperSource(context, WallpaperSource.CUSTOM)
    Toast.makeText(context, "壁纸已更新", Toast.LENGTH_SHORT).show()
}
