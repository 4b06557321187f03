/*
 * Turns a widget delete into the (CanvasEditState) -> Unit form that runEdit takes. When invoked,
 * it hands CanvasEditState.deleteWidget the widget's id and two callbacks built on the spot: one
 * that saves the recycle bin entries and one that pushes an undo snapshot of the current layout.
 */
package com.talleto.launcher.canvas

import android.content.Context

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

import kotlinx.coroutines.CoroutineScope

/** Removes a single top-level widget (the non-dock path of DeleteWidgetAction). */
internal class DeleteWidgetEdit(
    private val widget: WidgetData,
    private val context: Context,
    private val scope: CoroutineScope,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>
) : (CanvasEditState) -> Unit {
    override fun invoke(editState: CanvasEditState) {
        // Only widget.id is passed on, and new callback objects are created on each call.
        editState.deleteWidget(widget.id, context, scope, folderAnim,
            PersistRecycleBinRef(scope, context),
            PushUndoBefore(widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo))
    }
}
