/*
 * Records an undo capture, then clears the packing fields of the widget whose id is packedShapeId,
 * then closes the align menu. Only widgetsDelegate and alignMenuOpenDelegate are written; dock
 * bars and the recycle bin are read only for the capture.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

internal class AlignMenuResetWidgetAction(
    private val widgetsDelegate: MutableState<List<WidgetData>>,
    private val dockBarsDelegate: MutableState<List<DockBarData>>,
    private val recycleBinDelegate: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndoDelegate: MutableState<Boolean>,
    private val canRedoDelegate: MutableState<Boolean>,
    private val packedShapeId: String,
    private val alignMenuOpenDelegate: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The capture must come before the list is replaced, so the undo entry holds the packed
        // values. Moved after the assignment, it would record the already-cleared widget.
        pushUndoBefore(undoRedo, canUndoDelegate, canRedoDelegate,
            captureLayoutState(widgetsDelegate, dockBarsDelegate, recycleBinDelegate))
        // map builds a new list that is assigned as a whole. If no id matches, a list equal to the
        // old one is still assigned and the undo entry is still pushed; if several ids match, each
        // is cleared.
        widgetsDelegate.value =
            widgetsDelegate.value.map { w ->
                if (w.id != packedShapeId) {
                    // Widgets that do not match are kept as the same instances.
                    w
                } else {
                    // Clears the packing settings of the packed shape
                    w.copy(
                        packDir = null,
                        packGap = 0f,
                        packMembers = emptyList(),
                        packAnchor = 0f,
                    )
                }
            }
        alignMenuOpenDelegate.value = false
    }
}
