/*
 * Adapts a reorder callback by adding this bar's id first, so (itemId, index) arrives as (barId,
 * itemId, index).
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

private class DockBarItemReorderHandler(
    private val onItemReorder: (String, String, Int) -> Unit,
    private val bar: DockBarData,
) : (String, Int) -> Unit {
    override fun invoke(itemId: String, index: Int) {
        onItemReorder(bar.id, itemId, index)
    }
}
