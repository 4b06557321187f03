/*
 * Replaces, by id, the dock bar equal to nb's id. Other bars keep their positions, and with no
 * match the list is unchanged.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData

internal class ReplaceDockBar(private val dockBars: MutableState<List<DockBarData>>) :
    (DockBarData) -> Unit {
    override fun invoke(nb: DockBarData) {
        val db = dockBars.value
        dockBars.value = db.map { if (it.id == nb.id) nb else it }
    }
}
