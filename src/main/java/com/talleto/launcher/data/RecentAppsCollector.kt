/*
 * Turns each preferences snapshot into the recent-apps list and emits it to the wrapped collector.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class RecentAppsCollector(
    private val collector: FlowCollector<List<String>>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The value is stored comma-separated; blank pieces are dropped, and a missing key gives
        // an empty list.
        val list = value[LauncherRepository.KEY_RECENT_APPS]
            ?.split(',')
            ?.filter { it.isNotBlank() }
            ?: emptyList()
        collector.emit(list)
    }
}
