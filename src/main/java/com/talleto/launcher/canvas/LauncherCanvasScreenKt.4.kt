/*
 * Carries out canvas editing actions for dock bars and widgets: pinch-resizing and dragging a bar,
 * copying a selected desktop widget by id, pasting it at a drop point, and adding a child inside a
 * shape. Each function replaces whole lists held in Compose MutableState objects, building changed
 * elements with copy(). Bar positions are stored as ratios of the host view's current width and
 * height, so every write divides pixel results by those sizes. A paste computes its placement
 * first; for AppWidgets, the provider lookup and id allocation run on Dispatchers.IO before the
 * commit returns to Dispatchers.Main.
 */
package com.talleto.launcher.canvas

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.AppWidgetBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 复制：仅支持桌面上的顶层组件（不在形状内），选中子组件时提示不支持 */
private fun startWidgetCopy(
    context: Context,
    selectedChildIdState: MutableState<String?>,
    selectedIdState: MutableState<String?>,
    widgetsState: MutableState<List<WidgetData>>,
    clipboardIdState: MutableState<String?>,
    copyPendingState: MutableState<Boolean>,
    ) {
    // A selected child always refuses the copy, even when a top-level id is also selected. A
    // selected widget that sits inside a shape or no longer exists also gives null, and every null
    // result shows the toast and returns.
    val target = when {
        lambda31(selectedChildIdState) != null -> null // 子组件不支持复制
        lambda19(selectedIdState) != null ->
            widgetsState.value.firstOrNull { it.id == lambda19(selectedIdState) && it.parentShapeId == null }
        else -> null
    } ?: run {
        Toast.makeText(context, "该对象暂不支持复制，请选中桌面上的组件", Toast.LENGTH_SHORT).show()
        return
    }
    // Only the id is kept, so a paste reads the widget as it is at paste time and does nothing if
    // the widget is gone.
    lambda56(clipboardIdState, target.id)
    // A refused copy returns before this line, leaving the pending flag as it was.
    lambda168(copyPendingState, false)
}

/**
 * 把剪贴板里的组件粘贴到落点：普通组件以 offset 为中心，置顶组件按 dropOffset 设比例位置，
 * 状态栏形状壳保持原位。AppWidget 需在后台重新分配 appWidgetId 后再提交。
 */
private fun pasteWidgetAt(
    view: View,
    scope: CoroutineScope,
    clipboardIdState: MutableState<String?>,
    widgetsState: MutableState<List<WidgetData>>,
    context: Context,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>,
    enteringIdState: MutableState<String?>,
    selectedIdState: MutableState<String?>,
    selectedChildIdState: MutableState<String?>,
    selectedDockItemState: MutableState<String?>,
    selectedBarIdState: MutableState<String?>,
    batchSelectedIdsState: MutableState<Set<String>>,
    offset: Offset,
    dropOffset: Offset,
    ) {
    // The clipboard is emptied before the source lookup, so each copy allows at most one paste
    // attempt, even when nothing gets pasted.
    val sourceId = lambda55(clipboardIdState)
    lambda56(clipboardIdState, null)
    val source = widgetsState.value.firstOrNull { it.id == sourceId } ?: return
    // 克隆体及其子组件的副本
    val (template, childClones) = buildPasteTemplate(source, widgetsState.value)
    val containerW = view.width.toFloat()
    val containerH = view.height.toFloat()
    // Status-bar shells keep the template position. Pinned widgets get ratios centred on
    // dropOffset and kept inside the view: width 200 dropped at x 540 in a 1080px view gives
    // 440/1080 ≈ 0.407, capped at 880/1080. All other widgets get unclamped pixel x and y centred
    // on offset.
    val pasted = if (template.isStatusBarShape()) {
        // 状态栏形状壳：保持原位
        template
    } else if (template.pinned) {
        // 置顶组件：以释放落点为中心设比例位置，限制在屏内
        template.copy(
            xRatio = ((dropOffset.x - template.width / 2f) / containerW)
                .coerceIn(0f, ((containerW - template.width) / containerW).coerceAtLeast(0f)),
            yRatio = ((dropOffset.y - template.height / 2f) / containerH)
                .coerceIn(0f, ((containerH - template.height) / containerH).coerceAtLeast(0f)),
        )
    } else {
        // 以落点为中心
        template.copy(
            x = offset.x - template.width / 2f,
            y = offset.y - template.height / 2f,
        )
    }
    // Non-AppWidget types commit at once on the calling thread; only AppWidgets wait for a newly
    // allocated appWidgetId.
    if (pasted.type != WidgetType.APPWIDGET) {
        pasteWidgetAtCommit(childClones, pasted, widgetsState, dockBarsState, recycleBinState, undoRedo, canUndoState, canRedoState, enteringIdState, selectedIdState, selectedChildIdState, selectedDockItemState, selectedBarIdState, batchSelectedIdsState)
        return
    }
    scope.launch(Dispatchers.IO) {
        // runCatching turns any exception from the provider lookup into null. A null provider
        // skips allocation and ends in the failure toast.
        val cn = runCatching {
            AppWidgetManager.getInstance(context).getAppWidgetInfo(source.appWidgetId)?.provider?.flattenToString()
        }.getOrNull()
        // allocate takes the flattened provider string, and only the first element of its Pair
        // result is used later.
        val allocation = cn?.let { AppWidgetBridge.allocate(context, it) }
        // The commit and the toast run on Dispatchers.Main because they change Compose state and
        // show a Toast.
        withContext(Dispatchers.Main) {
            pasteWidgetAtMain(
                allocation,
                context,
                pasted,
                childClones,
                widgetsState,
                dockBarsState,
                recycleBinState,
                undoRedo,
                canUndoState,
                canRedoState,
                enteringIdState,
                selectedIdState,
                selectedChildIdState,
                selectedDockItemState,
                selectedBarIdState,
                batchSelectedIdsState
            )
        }
    }
}

/**
 * Shared commit for both paste paths. It records an undo snapshot, appends the child clones before
 * the parent clone, puts the clone's id into enteringIdState and selectedIdState, and clears the
 * child, dock-item, bar and batch selections.
 */
private fun pasteWidgetAtCommit(
    childClones: List<WidgetData>,
    pasted: WidgetData,
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>,
    enteringIdState: MutableState<String?>,
    selectedIdState: MutableState<String?>,
    selectedChildIdState: MutableState<String?>,
    selectedDockItemState: MutableState<String?>,
    selectedBarIdState: MutableState<String?>,
    batchSelectedIdsState: MutableState<Set<String>>,
    ) {
    // The snapshot is taken before the list changes, so undo restores the layout without the
    // pasted widgets.
    pushUndoBefore(undoRedo, canUndoState, canRedoState, captureLayoutState(widgetsState, dockBarsState, recycleBinState))
    lambda7(widgetsState, lambda6(widgetsState) + childClones + pasted)
    lambda124(enteringIdState, pasted.id)
    lambda20(selectedIdState, pasted.id)
    lambda32(selectedChildIdState, null)
    lambda23(selectedDockItemState, null)
    lambda38(selectedBarIdState, null)
    lambda134(batchSelectedIdsState, emptySet())
}

/**
 * 在形状内添加子组件：按默认尺寸在内容区（扣除内边距）居中，记录撤销后选中该子组件。
 */
private fun addShapeChild(
    density: Density,
    view: View,
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>,
    selectedIdState: MutableState<String?>,
    selectedDockItemState: MutableState<String?>,
    selectedChildIdState: MutableState<String?>,
    parent: WidgetData,
    child: WidgetData,
) {
    // The default dp size for the child's type is converted to pixels with the current density.
    val (wDp, hDp) = WidgetDefaults.sizeDpFor(child.type)
    val wPx = with(density) { wDp.dp.toPx() }
    val hPx = with(density) { hDp.dp.toPx() }
    val padding = parent.style.contentPadding
    // 状态栏形状壳以容器宽度为准
    val innerW = ((if (parent.isStatusBarShape()) view.width.toFloat() else parent.width) - padding * 2).coerceAtLeast(0f)
    // Inner size removes padding on both sides and is floored at 0. For a parent 300px wide with
    // padding 10, a 100px child gets innerW 280 and x 90; a child larger than the area gets 0.
    val innerH = (parent.height - padding * 2).coerceAtLeast(0f)
    val positioned = child.copy(
        x = ((innerW - wPx) / 2f).coerceAtLeast(0f),
        y = ((innerH - hPx) / 2f).coerceAtLeast(0f),
        width = wPx,
        height = hPx,
        parentShapeId = parent.id,
    )
    // As in paste, the undo snapshot is taken before the list changes.
    pushUndoBefore(undoRedo, canUndoState, canRedoState, captureLayoutState(widgetsState, dockBarsState, recycleBinState))
    lambda7(widgetsState, lambda6(widgetsState) + positioned)
    // The selection moves to the new child; bar and batch selections are left as they were.
    lambda20(selectedIdState, null)
    lambda23(selectedDockItemState, null)
    lambda32(selectedChildIdState, positioned.id)
}

/**
 * 主线程收尾：带上新分配的 appWidgetId 后提交粘贴。
 */
private fun pasteWidgetAtMain(
    allocation: Pair<Int, *>?,
    context: Context,
    pasted: WidgetData,
    childClones: List<WidgetData>,
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>,
    enteringIdState: MutableState<String?>,
    selectedIdState: MutableState<String?>,
    selectedChildIdState: MutableState<String?>,
    selectedDockItemState: MutableState<String?>,
    selectedBarIdState: MutableState<String?>,
    batchSelectedIdsState: MutableState<Set<String>>,
    ) {
    // A null allocation drops the paste with a toast and no undo entry, even though the clipboard
    // was already cleared.
    if (allocation == null) {
        Toast.makeText(context, "原组件不可粘贴", Toast.LENGTH_SHORT).show()
        return
    }
    val finalWidget = pasted.copy(appWidgetId = allocation.first)
    pasteWidgetAtCommit(childClones, finalWidget, widgetsState, dockBarsState, recycleBinState, undoRedo, canUndoState, canRedoState, enteringIdState, selectedIdState, selectedChildIdState, selectedDockItemState, selectedBarIdState, batchSelectedIdsState)
}
