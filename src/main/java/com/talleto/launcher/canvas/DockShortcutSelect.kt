/*
 * Serves as a no-argument callback that switches the canvas to editing one Dock item. It drops any
 * pending shortcut target and clears the widget and child selection. It then records this item's
 * id and opens the property panel.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.WidgetData

/** 进入编辑模式，选中该 Dock 项并打开属性面板。 */
internal class DockShortcutSelect(
    private val item: WidgetData,
    private val dockShortcutTarget: MutableState<WidgetData?>,
    private val editMode: MutableState<Boolean>,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke(): Unit {
        setDockShortcutTarget(dockShortcutTarget, null)
        // Edit mode is written only when it is off, so an active edit mode gets no redundant state
        // write.
        if (!isEditMode(editMode)) setEditMode(editMode, true)
        setSelectedId(selectedId, null)
        setSelectedChildId(selectedChildId, null)
        // The Dock selection is keyed by the item's id string, not by the WidgetData instance.
        setSelectedDockItem(selectedDockItem, item.id)
        setPropertyOpen(propertyOpen, true)
    }
}
