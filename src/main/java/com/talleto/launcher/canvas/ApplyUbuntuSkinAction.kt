/*
 * Wraps applyUbuntuSkin as a no-argument callback. It holds the launcher actions, context, widget,
 * dock bar and recycle bin states, the undo/redo stack and its two flags, and forwards all of them
 * unchanged on each invocation.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

internal class ApplyUbuntuSkinAction(
    private val actions: LauncherActions,
    private val context: Context,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // No check runs first, so every tap applies the skin.
        applyUbuntuSkin(
            actions,
            context,
            widgets,
            dockBars,
            recycleBin,
            undoRedo,
            canUndo,
            canRedo
        )
    }
}
