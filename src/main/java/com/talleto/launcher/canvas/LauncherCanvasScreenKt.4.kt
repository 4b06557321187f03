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

