/*
 * Presents a preferences flow as a flow of recent-app package lists, collecting the source through
 * RecentAppsCollector on each collect call.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecentAppsFlow(
    private val source: Flow<Preferences>,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        source.collect(RecentAppsCollector(collector))
    }
}
