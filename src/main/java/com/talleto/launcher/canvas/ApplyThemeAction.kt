/*
 * Turns a theme id into a call to applyThemePreset, acting as a (String) -> Unit callback. The
 * preset is looked up through ThemePresets.byId and passed along with the context, widget, dock
 * bar and recycle bin states and the undo/redo stack and its flags.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.ThemePresets
import com.talleto.launcher.data.WidgetData

internal class ApplyThemeAction(
    private val context: Context,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(themeId: String) {
        val preset = ThemePresets.byId(themeId)
        // A null lookup result, such as an unknown id, ends the call with no state touched.
        if (preset != null) {
            applyThemePreset(
                context,
                widgets,
                dockBars,
                recycleBin,
                undoRedo,
                canUndo,
                canRedo,
                preset
            )
        }
    }
}
