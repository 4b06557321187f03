/*
 * Exposes a preferences flow as a flow of custom-wallpaper versions; collecting it collects the
 * source, mapping each snapshot through CustomWallpaperVersionCollector.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CustomWallpaperVersionFlow(
    private val source: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(CustomWallpaperVersionCollector(collector))
    }
}
