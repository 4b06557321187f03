/*
 * Flips a dock bar between horizontal and vertical as a one-argument callback, pushing an undo
 * snapshot of the layout before the change.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

class DockBarToggleOrientation(
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>
) : Function1<String, Unit> {
    override fun invoke(barId: String) {
                                    // The snapshot is captured before the flip, so it holds the
                                    // old orientation.
                                    pushUndoBefore(
                                        undoRedo, canUndo, canRedo,
                                        captureLayoutState(widgets, dockBars, recycleBin)
                                    )
                                    // Negates horizontal on the matching bar only. Calling this
                                    // twice with the same id restores the first orientation but
                                    // pushes two snapshots.
                                    dockBars.value = dockBars.value.map {
                                        if (it.id == barId) it.copy(horizontal = !it.horizontal) else it
                                    }
                                }
    }
