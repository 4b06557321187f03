/*
 * Reads the saved viewport centre and scale from each Preferences snapshot and forwards the result
 * downstream. It emits null whenever the viewport has not been fully stored.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.Preferences

import com.talleto.launcher.canvas.ViewportState

import kotlinx.coroutines.flow.FlowCollector

/** Viewport：三个键都存在时才生成 ViewportState，否则发出 null。 */
internal class ViewportFlowCollector(
    private val collector: FlowCollector<ViewportState?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val prefs = value
        val x = prefs[LauncherRepository.KEY_CENTER_X]
        val y = prefs[LauncherRepository.KEY_CENTER_Y]
        val s = prefs[LauncherRepository.KEY_SCALE]
        val vp = if (x != null && y != null && s != null) ViewportState(x, y, s) else null
        // Null is emitted rather than skipped, so collectors see every snapshot, including those
        // without a saved viewport.
        collector.emit(vp)
    }
}
