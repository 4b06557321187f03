/*
 * Deletes one dock item as a no-argument callable: it captures the bar, the item and shared
 * Compose states, and on invoke clears the shortcut target before handing those states and both
 * ids to deleteDockItem.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData

internal class DeleteDockItemAction(
    private val bar: DockBarData,
    private val item: WidgetData,
    private val dockShortcutTargetState: MutableState<WidgetData?>,
    private val dockBarsState: MutableState<List<DockBarData>>,
    private val selectedDockItemState: MutableState<String?>,
    private val propertyOpenState: MutableState<Boolean>,
    private val eventEditTriggerState: MutableState<String?>,
    private val dockFolderOpenIdState: MutableState<String?>,
) : () -> Unit {
    // Closes the shortcut menu, then removes the item from its dock bar.
    override fun invoke() {
        dockShortcutTargetState.value = null
        // Only the bar and item ids leave this class; the captured objects themselves are not
        // passed on.
        deleteDockItem(
            dockBarsState,
            selectedDockItemState,
            propertyOpenState,
            eventEditTriggerState,
            dockFolderOpenIdState,
            bar.id,
            item.id,
        )
    }
}
