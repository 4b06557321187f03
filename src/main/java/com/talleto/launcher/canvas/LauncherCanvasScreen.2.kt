/*
 * Keeps auto-packed shape groups in position and manages the recycle bin, working only through the
 * Compose MutableState holders passed in. A SHAPE with a packDir and a non-empty packMembers list
 * lays its members out with packShapeOffsets, anchored by packAnchorEdge against the canvas width.
 * repackAutoShapes rewrites positions for every such packer, while reconcileAutoPack writes only
 * when a visible member has drifted. The recycle-bin functions update state first, persist the
 * resulting list, and then release AppWidget ids and delete image files.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.notify.NotifyMessage
import com.talleto.launcher.widget.AppWidgetBridge
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 对每个开启自动排列的形状组件, 重新计算其成员的位置并写回.
 * includeHidden 为 false 时, 只排列当前可见的成员.
 */
private fun repackAutoShapes(
    view: View,
    widgetsState: MutableState<List<WidgetData>>,
    notifications: Map<String, List<NotifyMessage>>,
    visibility: Map<String, Boolean>,
    includeHidden: Boolean,
    canvasWidth: Float,
) {
    // Packers are picked from the list as it stands on entry, but members are re-read on each
    // pass, so a later packer sees positions written by an earlier one.
    val packers = widgetsOf(widgetsState).filter {
        it.type == WidgetType.SHAPE && it.packDir != null && it.packMembers.isNotEmpty()
    }
    for (packer in packers) {
        val packDir = packer.packDir ?: continue
        // Member ids with no matching widget on the canvas are dropped, and the remaining order
        // follows packMembers.
        var members = packer.packMembers.mapNotNull { id ->
            widgetsOf(widgetsState).firstOrNull { it.id == id }
        }
        // With includeHidden true, hidden members are packed as well and keep their slots.
        if (!includeHidden) {
            members = members.filter { isChildVisible(notifications, it, visibility) }
        }
        if (members.isNotEmpty()) {
            val offsets = packShapeOffsets(
                members, packDir, packer.packGap,
                packAnchorEdge(packer, packDir, canvasWidth)
            ).toMap()
            // Writes a new list for every packer with members, even when no position changes.
            setWidgets(widgetsState, widgetsOf(widgetsState).map { widget ->
                val offset = offsets[widget.id]
                if (offset != null) widget.copy(x = offset.x, y = offset.y) else widget
            })
        }
    }
}

/**
 * 检查自动排列形状的可见成员是否偏离了应在的位置 (超过 0.5), 只在有偏离时一次性写回.
 */
private fun reconcileAutoPack(
    widgetsState: MutableState<List<WidgetData>>,
    notifications: Map<String, List<NotifyMessage>>,
    visibility: Map<String, Boolean>,
    canvasWidth: Float,
) {
    // Collects targets from all packers; if one id sits in two packers, the later packer's offset
    // wins.
    val moved = HashMap<String, Offset>()
    for (packer in widgetsOf(widgetsState)) {
        if (packer.type == WidgetType.SHAPE && packer.packDir != null && packer.packMembers.isNotEmpty()) {
            val packDir = packer.packDir
            val members = packer.packMembers
                .mapNotNull { id -> widgetsOf(widgetsState).firstOrNull { it.id == id } }
                .filter { isChildVisible(notifications, it, visibility) }
            if (members.isNotEmpty()) {
                for ((id, offset) in packShapeOffsets(
                    members, packDir, packer.packGap,
                    packAnchorEdge(packer, packDir, canvasWidth)
                )) {
                    // State is not written inside this loop, so positions are compared against the
                    // list as it was on entry.
                    val current = widgetsOf(widgetsState).firstOrNull { it.id == id }
                    // For example, a current x of 100.3 against a target of 100.0 differs by 0.3
                    // and is left alone, while 100.6 differs by 0.6 and is moved.
                    if (current != null &&
                        (abs(current.x - offset.x) > 0.5f || abs(current.y - offset.y) > 0.5f)
                    ) {
                        moved[id] = offset
                    }
                }
            }
        }
    }
    // Returning here leaves the state untouched, so observers see no change when everything is
    // already in place.
    if (moved.isEmpty()) return
    setWidgets(widgetsState, widgetsOf(widgetsState).map { widget ->
        moved[widget.id]?.let { widget.copy(x = it.x, y = it.y) } ?: widget
    })
}

private fun flagMapOf(state: MutableState<Map<String, Boolean>>): Map<String, Boolean> = state.value

private fun textOf(state: MutableState<String>): String = state.value

/** 从回收站恢复组件: 放回画布, 选中它, 并从回收站移除该条目. */
internal fun restoreRecycleEntry(
    widgetsState: MutableState<List<WidgetData>>,
    recycledState: MutableState<List<WidgetData>>,
    selectedIdState: MutableState<String>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    scope: CoroutineScope,
    context: Context,
    entry: RecycleBinEntry,
) {
    // Appends the widget to the end of the canvas list without checking for an existing id.
    setWidgets(widgetsState, widgetsOf(widgetsState) + entry.widget)
    setRecycledWidgets(recycledState, recycledWidgetsOf(recycledState).filter { it.id != entry.widget.id })
    setSelectedWidgetId(selectedIdState, entry.widget.id)
    // Removes the bin entry by identity, so only this exact entry object goes, even if another
    // entry holds an equal widget.
    setRecycleBin(recycleBinState, recycleBinOf(recycleBinState).filter { it !== entry })
    // Persists the list read back after the update, so the saved bin matches the state.
    persistRecycleBin(scope, context, recycleBinOf(recycleBinState))
}

/** 彻底删除回收站条目, 释放其 AppWidget 并在 IO 线程删除相关图片. */
internal fun deleteRecycleEntryForever(
    scope: CoroutineScope,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    context: Context,
    entry: RecycleBinEntry,
) {
    // The entry leaves the bin and storage before its AppWidget is released and its images are
    // removed.
    setRecycleBin(recycleBinState, recycleBinOf(recycleBinState).filter { it !== entry })
    persistRecycleBin(scope, context, recycleBinOf(recycleBinState))
    if (entry.widget.type == WidgetType.APPWIDGET) {
        AppWidgetBridge.release(entry.widget.appWidgetId)
    }
    // Image deletion runs on the IO dispatcher within scope, so cancelling the scope can stop it
    // partway.
    scope.launch(Dispatchers.IO) {
        for (name in LayoutRepository.collectImageFileNames(entry.widget)) {
            LayoutRepository.deleteWidgetImage(context, name)
        }
    }
}

/** 清空回收站, 释放全部 AppWidget 并在 IO 线程删除所有相关图片. */
internal fun clearRecycleBin(
    scope: CoroutineScope,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    context: Context,
) {
    // Snapshot taken before clearing, so the release and delete loops still see every entry.
    val all = recycleBinOf(recycleBinState)
    setRecycleBin(recycleBinState, emptyList())
    persistRecycleBin(scope, context, emptyList())
    for (entry in all) {
        if (entry.widget.type == WidgetType.APPWIDGET) {
            AppWidgetBridge.release(entry.widget.appWidgetId)
        }
    }
    scope.launch(Dispatchers.IO) {
        for (entry in all) {
            for (name in LayoutRepository.collectImageFileNames(entry.widget)) {
                LayoutRepository.deleteWidgetImage(context, name)
            }
        }
    }
}
