/*
 * Increments the stored custom-wallpaper version in a preferences edit, starting from 0 when
 * absent.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun bumpCustomWallpaperVersionEdit(preferences: MutablePreferences) {
    val key = LauncherRepository.KEY_CUSTOM_WALLPAPER_VERSION
    preferences[key] = (preferences[key] ?: 0) + 1
}
