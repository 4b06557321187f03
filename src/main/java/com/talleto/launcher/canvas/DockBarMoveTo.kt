/*
 * Moves one dock bar to new position ratios as a three-argument callback. It records an undo
 * snapshot first and then clears the dock layout flag.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

class DockBarMoveTo(
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val dockLayoutActive: MutableState<Boolean>
) : Function3<String, Float, Float, Unit> {
    /**
     * x and y are stored as given in xRatio and yRatio, with no clamping in this method.
     */
    override fun invoke(barId: String, x: Float, y: Float) {
                                    // captureLayoutState runs before dockBars is reassigned, so
                                    // the pushed snapshot holds the bar at its old position.
                                    pushUndoBefore(
                                        undoRedo, canUndo, canRedo,
                                        captureLayoutState(widgets, dockBars, recycleBin)
                                    )
                                    // Only the bar whose id matches is copied with the new ratios.
                                    // A barId that matches nothing leaves every bar as it was,
                                    // even though the snapshot has already been pushed.
                                    dockBars.value = dockBars.value.map {
                                        if (it.id == barId) it.copy(xRatio = x, yRatio = y) else it
                                    }
                                    // Sets the flag to false after the move, the opposite of the
                                    // value the activate callbacks write to the same kind of flag.
                                    dockLayoutActive.value = false
                                }
    }
