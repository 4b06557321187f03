/*
 * Turns a Preferences flow into a flow of nullable ViewportState; each collect starts a new
 * collection of the source through a ViewportFlowCollector.
 */
package com.talleto.launcher.data

import com.talleto.launcher.canvas.ViewportState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import androidx.datastore.preferences.core.Preferences

class ViewportFlow(private val source: Flow<Preferences>) : Flow<ViewportState?> {
    override suspend fun collect(collector: FlowCollector<ViewportState?>) =
        source.collect(ViewportFlowCollector(collector))
}
