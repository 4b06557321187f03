/*
 * Exposes a Preferences flow as a flow of LauncherSettings by passing each collection through a
 * SettingsFlowCollector, which converts every snapshot.
 */
package com.talleto.launcher.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import androidx.datastore.preferences.core.Preferences

class SettingsFlow(private val source: Flow<Preferences>) : Flow<LauncherSettings> {
    override suspend fun collect(collector: FlowCollector<LauncherSettings>) =
        source.collect(SettingsFlowCollector(collector))
}
