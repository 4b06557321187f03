/*
 * Deletes a skin through SkinRepository. If it was the active skin in the current settings, it
 * also clears the active id and switches the wallpaper source to SYSTEM. It then moves to the main
 * dispatcher to bump skinsVersion and show a toast via SkinDeletedToast.
 */
package com.talleto.launcher

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.SkinInfo
import com.talleto.launcher.data.SkinRepository
import com.talleto.launcher.data.WallpaperSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 删除主题文件，并把"被删的是当前主题"造成的副作用一并收拾了（fallback 到系统壁纸）。 */
internal class SkinDeleteTask(
    private val context: Context,
    private val skin: SkinInfo,
    private val settings: State<LauncherSettings>,
    private val skinsVersion: MutableState<Int>,
) {
    suspend operator fun invoke() {
        SkinRepository.deleteSkin(context, skin.id)
        if (settings.value.activeSkinId == skin.id) {
            LauncherRepository.setActiveSkinId(context, "")
            LauncherRepository.setWallpaperSource(
                context,
                WallpaperSource.SYSTEM,
            )
        }
        // SkinDeletedToast writes Compose state and shows a Toast, so it runs on Main rather than
        // on the caller's dispatcher.
        withContext(Dispatchers.Main) {
            SkinDeletedToast(context, skin, skinsVersion).show()
        }
    }
}
