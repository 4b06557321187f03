/*
 * Adapts a no-argument callback to menuAdjustStart by holding the widget, dock-bar and recycle-bin
 * list states, the UndoRedoStack and the undo and redo availability flags, then passing all of
 * them on each call; implementing () -> Unit lets an instance stand wherever a plain lambda is
 * expected.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

// Forwards the menu's adjust-start action to menuAdjustStart with the captured state.
internal class MenuAdjustStartCallback(
    private val widgetsDelegate: MutableState<List<WidgetData>>,
    private val dockBarsDelegate: MutableState<List<DockBarData>>,
    private val recycleBinDelegate: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndoDelegate: MutableState<Boolean>,
    private val canRedoDelegate: MutableState<Boolean>
) : () -> Unit {
    /**
     * The MutableState holders themselves are passed, not their current values, so menuAdjustStart
     * works on whatever they hold at call time.
     */
    override fun invoke() {
        menuAdjustStart(
            widgetsDelegate, dockBarsDelegate,
            recycleBinDelegate, undoRedo, canUndoDelegate, canRedoDelegate
        )
    }
}
