/*
 * Callable that repeats the six steps of OpenWidgetMenuAction on the same kinds of state, then
 * sets the event edit trigger to "TAP" as its seventh and last step.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.WidgetData

/**
 * menuWidget is fixed at construction, so every invocation selects the same widget id even if the
 * widget list changes afterwards.
 */
internal class OpenWidgetMenuWithTapAction(
    private val menuWidget: WidgetData,
    private val shortcutMenuId: MutableState<String?>,
    private val editMode: MutableState<Boolean>,
    private val selectedDockItem: MutableState<String?>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedId: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val eventEditTrigger: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setShortcutMenuId(shortcutMenuId, null)
        if (!editMode.value) editMode.value = true
        setSelectedDockItem(selectedDockItem, null)
        setBatchSelectedIds(batchSelectedIds, emptySet())
        setSelectedId(selectedId, menuWidget.id)
        setPropertyOpen(propertyOpen, true)
        setEventEditTrigger(eventEditTrigger, "TAP")
    }
}
