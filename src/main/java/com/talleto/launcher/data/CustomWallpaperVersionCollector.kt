/*
 * Unwraps each preferences snapshot into its custom-wallpaper version and passes that Int to the
 * wrapped downstream collector.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class CustomWallpaperVersionCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits 0.
        val version = value[LauncherRepository.KEY_CUSTOM_WALLPAPER_VERSION] ?: 0
        collector.emit(version)
    }
}
