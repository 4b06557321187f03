/*
 * Saves the source as its enum name, which SettingsFlowCollector parses back with valueOf.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setWallpaperSource(value: WallpaperSource) {
    this[LauncherRepository.KEY_WALLPAPER_SOURCE] = value.name
}
