/*
 * Adapts a merge callback by adding this bar's id first, so (draggedId, targetId) arrives as
 * (barId, draggedId, targetId).
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

private class DockBarItemMergeHandler(
    private val onItemMerge: (String, String, String) -> Unit,
    private val bar: DockBarData,
) : (String, String) -> Unit {
    override fun invoke(draggedId: String, targetId: String) {
        onItemMerge(bar.id, draggedId, targetId)
    }
}
