/*
 * Implements the (String) -> Unit delete callback for a child widget, so it can be passed wherever
 * a child id is handed to a deleter. Each invocation gives runEdit all of the shared editing state
 * holders. Inside the block it supplies, it calls deleteWidget for that id with the context, scope
 * and folder animation. The class keeps no state of its own. Every MutableState is held by
 * reference, so any change made during the delete is seen by everyone else holding the same
 * objects.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope

/**
 * 子件删除动作：在 runEdit 中对给定 childId 调用 deleteWidget，
 * 并传入移除回调与删除完成回调（回收站、撤销/重做状态）。
 */
internal class ChildDeleteAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val guides: MutableState<List<AlignGuide>>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val eventEditTrigger: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val openFolderId: MutableState<String?>,
    private val editMode: MutableState<Boolean>,
    private val selectedBarId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val placement: MutableState<PlacementPayload?>,
) : (String) -> Unit {
    /**
     * runEdit takes twenty state holders by position, and many of them share the type
     * MutableState<String?>, so a swapped argument still compiles but updates the wrong state.
     * Inside the lambda, the qualified this@ChildDeleteAction makes sure the class's own widgets,
     * dockBars and recycleBin fields are passed, whatever the block's receiver provides.
     */
    override fun invoke(childId: String) =
        runEdit(widgets, dockBars, guides, batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId, editMode, selectedBarId, selectedDockItem, placement) {
            // Fresh persist and undo callbacks are built on every call. The undo callback gets the
            // widgets, dock bars, recycle bin, undo/redo stack and canUndo/canRedo flags.
            deleteWidget(childId, context, scope, folderAnim, PersistRecycleBinRef2(scope, context), PushUndoBefore2(this@ChildDeleteAction.widgets, this@ChildDeleteAction.dockBars, this@ChildDeleteAction.recycleBin, undoRedo, canUndo, canRedo))
        }
}
