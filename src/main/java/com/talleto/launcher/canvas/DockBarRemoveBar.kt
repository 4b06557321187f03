/*
 * Deletes a dock bar as a one-argument callback. It pushes an undo snapshot first, then clears any
 * selection or editor state that pointed at the removed bar or one of its items.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

class DockBarRemoveBar(
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val selectedDockItem: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val eventEditTrigger: MutableState<String?>,
    private val selectedBarId: MutableState<String?>
) : Function1<DockBarData, Unit> {
    override fun invoke(bar: DockBarData) {
                                    // The snapshot is captured while the bar is still in dockBars,
                                    // so the pushed state still contains it.
                                    pushUndoBefore(
                                        undoRedo, canUndo, canRedo,
                                        captureLayoutState(widgets, dockBars, recycleBin)
                                    )
                                    // Removes every entry with this id, not just the first one; an
                                    // id that is not in the list leaves it unchanged.
                                    dockBars.value = dockBars.value.filter { it.id != bar.id }
                                    // Checks the items of the bar argument, not the list just
                                    // filtered. If the selected dock item was in that bar, its
                                    // property panel and event editor trigger are cleared as well,
                                    // so nothing keeps referring to the removed item.
                                    if (bar.items.any { it.id == selectedDockItem.value }) {
                                        selectedDockItem.value = null
                                        propertyOpen.value = false
                                        eventEditTrigger.value = null
                                    }
                                    // The bar selection is cleared only when it pointed at this
                                    // bar; a selection on another bar stays.
                                    if (selectedBarId.value == bar.id) selectedBarId.value = null
                                }
    }
