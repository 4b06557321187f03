/*
 * Callable that opens the property panel for one widget. It passes null to the shortcut menu and
 * dock item helpers, an empty set for batch selection, the widget's id for selection and true for
 * the panel.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.WidgetData

internal class OpenWidgetMenuAction(
    private val menuWidget: WidgetData,
    private val shortcutMenuId: MutableState<String?>,
    private val editMode: MutableState<Boolean>,
    private val selectedDockItem: MutableState<String?>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedId: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShortcutMenuId(shortcutMenuId, null)
        // The guard writes only when edit mode is off, so a state that is already true is not
        // written again.
        if (!editMode.value) editMode.value = true
        setSelectedDockItem(selectedDockItem, null)
        setBatchSelectedIds(batchSelectedIds, emptySet())
        setSelectedId(selectedId, menuWidget.id)
        setPropertyOpen(propertyOpen, true)
    }
}
