/*
 * Saves a picked image as the custom wallpaper through LauncherRepository. It then hands the
 * success flag to applyPickedWallpaper on the main dispatcher, because that function shows toasts.
 */
package com.talleto.launcher

import android.content.Context
import android.net.Uri
import com.talleto.launcher.data.LauncherRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickWallpaperFromUri(context: Context, uri: Uri) {
    val ok = LauncherRepository.saveCustomWallpaper(context, uri)
    withContext(Dispatchers.Main) { applyPickedWallpaper(ok, context) }
}
