/*
 * Selects a dock item for editing as a no-argument callable: it writes captured Compose states
 * that turn on edit mode and point the property panel at that item.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.WidgetData

internal class SelectWidgetAction(
    private val item: WidgetData,
    private val dockShortcutTargetState: MutableState<WidgetData?>,
    private val editModeState: MutableState<Boolean>,
    private val selectedIdState: MutableState<String?>,
    private val selectedChildIdState: MutableState<String?>,
    private val selectedDockItemState: MutableState<String?>,
    private val propertyOpenState: MutableState<Boolean>,
    private val eventEditTriggerState: MutableState<String?>,
) : () -> Unit {
    // Closes the shortcut menu and opens the property panel for the dock item on its TAP event.
    override fun invoke() {
        dockShortcutTargetState.value = null
        // Writes only when edit mode is off, leaving an already-on state untouched.
        if (!editModeState.value) editModeState.value = true
        // Clears canvas widget and child selection, leaving the dock item id as the one selection
        // set here.
        selectedIdState.value = null
        selectedChildIdState.value = null
        selectedDockItemState.value = item.id
        propertyOpenState.value = true
        eventEditTriggerState.value = "TAP"
    }
}
