/*
 * Finishes pasting a copied widget after a system widget id has been allocated for it. A missing
 * or negative id aborts with a toast. A successful bind stamps the id onto the clone and commits
 * the paste with all canvas, selection and undo state. Otherwise the id is released and a toast is
 * shown.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.widget.AppWidgetBridge
import kotlin.jvm.internal.Ref

private suspend fun applyPastedWidget(
    allocated: Pair<Int, Boolean>?,
    context: Context,
    clone: Ref.ObjectRef<WidgetData>,
    childClones: List<WidgetData>,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
    enteringId: MutableState<String?>,
    selectedId: MutableState<String?>,
    selectedChildId: MutableState<String?>,
    selectedDockItem: MutableState<String?>,
    selectedBarId: MutableState<String?>,
    batchSelectedIds: MutableState<Set<String>>
) {
    // A null pair or a negative first value means no id was obtained, so nothing is released; for
    // example, (-1, false) only shows the toast saying the source widget's binding is no longer
    // valid.
    if (allocated == null || allocated.first < 0) {
        Toast.makeText(context, "原小组件绑定已失效，无法复制", Toast.LENGTH_SHORT).show()
        return
    }
    if (allocated.second) {
        // Bind succeeded: point the clone at the newly allocated widget id.
        clone.element = clone.element.copy(
            systemAppWidgetId = allocated.first
        )
        // This receives the same ref that was updated above, so the committed clone carries the
        // new id; the copy must come before this call.
        pasteWidgetAtCommit(
            childClones = childClones,
            widget = clone,
            widgets = widgets,
            dockBars = dockBars,
            recycleBin = recycleBin,
            undoRedo = undoRedo,
            canUndo = canUndo,
            canRedo = canRedo,
            enteringId = enteringId,
            selectedId = selectedId,
            selectedChildId = selectedChildId,
            selectedDockItem = selectedDockItem,
            selectedBarId = selectedBarId,
            batchSelectedIds = batchSelectedIds
        )
    } else {
        // The id was allocated but not bound: for example, (42, false) releases id 42, since no
        // clone will carry it, and then reports that copying needs system authorization.
        AppWidgetBridge.release(allocated.first)
        Toast.makeText(context, "小组件复制需系统授权，暂不支持", Toast.LENGTH_SHORT).show()
    }
}
