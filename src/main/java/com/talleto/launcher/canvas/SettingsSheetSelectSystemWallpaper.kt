/*
 * Click handler that sets the wallpaper source to SYSTEM through the launcher actions, taking no
 * arguments.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.WallpaperSource

class SettingsSheetSelectSystemWallpaper(
    private val actions: LauncherActions,
) : () -> Unit {
    override fun invoke() {
        actions.onSelectWallpaperSource(WallpaperSource.SYSTEM)
    }
}
