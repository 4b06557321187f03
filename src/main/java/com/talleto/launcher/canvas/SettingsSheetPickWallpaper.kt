/*
 * Click handler that forwards straight to the actions' wallpaper picker callback, passing no
 * arguments.
 */
package com.talleto.launcher.canvas

class SettingsSheetPickWallpaper(
    private val actions: LauncherActions,
) : () -> Unit {
    override fun invoke() {
        actions.onPickWallpaper()
    }
}
