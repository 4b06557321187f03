package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/** Selects a child of the shape for editing: clears the parent and dock selection,
 * selects the child and opens the property panel. */
internal class SelectChildAction(
    private val selectedId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>
) : (String) -> Unit {
    override fun invoke(childId: String) {
        // Parent and dock selection are cleared first, so only the child stays selected when the
        // property panel opens.
        setSelectedId(selectedId, null)
        setSelectedDockItem(selectedDockItem, null)
        setSelectedChildId(selectedChildId, childId)
        setPropertyOpen(propertyOpen, true)
    }
}
