/*
 * Looks up the active skin named in the launcher settings and loads its wallpaper, or returns null
 * when there is none.
 */
package com.talleto.launcher

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.State

import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.SkinManager
import com.talleto.launcher.data.SkinRepository

suspend fun loadSkinWallpaper(context: Context, settingsState: State<LauncherSettings>): Bitmap? {
    // Reads the settings value once per call, so later changes need another call.
    val info = SkinManager.activeSkin(context, settingsState.value.activeSkinId)
    return info?.let { SkinRepository.loadWallpaper(context, it) }
}
