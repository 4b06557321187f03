/*
 * Stores the wallpaper-follows-canvas flag that SettingsFlowCollector reads back with a default of
 * false.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setWallpaperFollowsCanvas(value: Boolean) {
    this[LauncherRepository.KEY_WALLPAPER_FOLLOW] = value
}
