/*
 * Makes one widget the only selection. It clears the child, dock item, bar and batch selections,
 * then sets the given id as selected and opens the property panel.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

internal class SelectWidgetHandler(
    private val selectedChildIdState: MutableState<String?>,
    private val selectedDockItemState: MutableState<String?>,
    private val selectedBarIdState: MutableState<String?>,
    private val batchSelectedIdsState: MutableState<Set<String>>,
    private val selectedIdState: MutableState<String?>,
    private val propertyOpenState: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        setSelectedChildId(selectedChildIdState, null)
        setSelectedDockItem(selectedDockItemState, null)
        setSelectedBarId(selectedBarIdState, null)
        // Emptying the batch set ends any multi-selection, so only this widget stays selected.
        setBatchSelectedIds(batchSelectedIdsState, emptySet())
        setSelectedId(selectedIdState, id)
        setPropertyOpen(propertyOpenState, true)
    }
}
