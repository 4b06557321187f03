/*
 * Deferred suspend action that saves the captured wallpaper-follows-canvas flag through
 * LauncherRepository when invoked.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

internal class WallpaperFollowsCanvasUpdate(
    private val context: Context,
    private val value: Boolean,
) {
    suspend operator fun invoke() {
        LauncherRepository.setWallpaperFollowsCanvas(context, value)
    }
}
