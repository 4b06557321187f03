/*
 * Builds the vertical edit-mode toolbar as a list of composable lambdas. Each lambda draws one
 * ToolbarChip whose click handler is an action object or remembered callback made from the
 * caller's shared MutableState holders. Because those holders are shared, one chip's look can
 * follow what other chips do: undo and redo are enabled from canUndo and canRedo, which the undo,
 * redo, add, delete and tool-bar actions also receive. The settings chip writes its root bounds
 * into guideTargets under key 1 only while guideStep is 1. The delete chip passes the chosen ids
 * to runEdit, wrapped in a DeleteWidgetsEdit.
 */
package com.talleto.launcher.canvas

import android.content.Context

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// 编辑模式下的竖向工具栏：设置、撤销、重做、添加、删除、多选、对齐、取消、工具条、回收站、完成
@Composable
fun AnimatedVisibilityScope.EditModeToolbarContent(
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    guideStep: MutableState<Int>,
    guideTargets: SnapshotStateMap<Int, Rect>,
    settingsOpen: MutableState<Boolean>,
    multiSelectMode: MutableState<Boolean>,
    alignMenuOpen: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    selectedDockItem: MutableState<String?>,
    selectedBarId: MutableState<String?>,
    propertyOpen: MutableState<Boolean>,
    batchSelectedIds: MutableState<Set<String>>,
    hidePickFor: MutableState<Pair<String, String>?>,
    selectedChildId: MutableState<String?>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    recycleOpen: MutableState<Boolean>,
    marquee: MutableState<MarqueeRect?>,
    marqueeHits: MutableState<Set<String>>,
    pasteSourceId: MutableState<String?>,
    eventEditTrigger: MutableState<String?>,
    barPropertyId: MutableState<String?>,
    shapeChildPickerFor: MutableState<String?>,
    folderAddTargetId: MutableState<String?>,
    dockFolderAddFor: MutableState<Pair<String, String>?>,
    dockPickerBarId: MutableState<String?>,
    repoOpen: MutableState<Boolean>,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
    dropTargetId: MutableState<String?>,
    guides: MutableState<List<AlignGuide>>,
    resizingId: MutableState<String?>,
    editMode: MutableState<Boolean>,
    dockLayoutActive: MutableState<Boolean>,
    placement: MutableState<PlacementPayload?>,
    exitingWidgets: MutableState<List<WidgetData>>,
    enteringId: MutableState<String?>,
    launchingId: MutableState<String?>,
    openFolderId: MutableState<String?>,
    dockFolderOpenId: MutableState<String?>,
    folderClosing: MutableState<Boolean>,
    folderAnimJob: MutableState<Job?>,
    propertySessionSnapshot: MutableState<LayoutSnapshot?>,
    undoRedo: UndoRedoStack,
    widgetPinchDir: MutableState<Int>,
    widgetPinchBaseW: MutableState<Float>,
    widgetPinchBaseH: MutableState<Float>,
    context: Context,
    density: Density,
    folderAnim: Animatable<Float, AnimationVector1D>,
    scope: CoroutineScope,
) {
    // ── 工具栏按钮 ────────────────────────────────────────────────────────────
    val settingsItems = listOf<@Composable () -> Unit>(
        // 设置（引导第 1 步时记录按钮位置）
        { ToolbarChip("设置", modifier = Modifier.widthIn(min = 76.dp)
            .then(
                if (guideStep.value == 1)
                    Modifier.onGloballyPositioned(remember(guideTargets) {
                        { coordinates: LayoutCoordinates -> guideTargets[1] = coordinates.boundsInRoot() }
                    })
                else Modifier
            ),
            onClick = remember(settingsOpen) { OpenSettingsAction(settingsOpen) }) },
        // 撤销
        { ToolbarChip("撤销", enabled = canUndo.value,
            modifier = Modifier.widthIn(min = 76.dp),
            onClick = UndoLayoutAction(undoRedo, widgets, dockBars, recycleBin, scope,
                exitingWidgets, enteringId, launchingId, context,
                selectedId, propertyOpen, eventEditTrigger, selectedDockItem,
                selectedChildId, shapeChildPickerFor, batchSelectedIds,
                openFolderId, folderAnim, propertySessionSnapshot, canUndo, canRedo)
        ) },
        // 重做
        { ToolbarChip("重做", enabled = canRedo.value,
            modifier = Modifier.widthIn(min = 76.dp),
            onClick = RedoLayoutAction(undoRedo, widgets, dockBars, recycleBin, scope,
                exitingWidgets, enteringId, launchingId, context,
                selectedId, propertyOpen, eventEditTrigger, selectedDockItem,
                selectedChildId, shapeChildPickerFor, batchSelectedIds,
                openFolderId, folderAnim, propertySessionSnapshot, canUndo, canRedo)
        ) },
        // 添加
        { ToolbarChip("添加", modifier = Modifier.widthIn(min = 76.dp),
            onClick = ContextualAddAction(selectedDockItem, dockBars, selectedBarId, dockFolderAddFor,
                dockPickerBarId, selectedChildId, widgets, selectedId, shapeChildPickerFor,
                folderAddTargetId, density, recycleBin, undoRedo, canUndo, canRedo, enteringId, repoOpen)
        ) },
        // 删除
        { ToolbarChip("删除", modifier = Modifier.widthIn(min = 76.dp),
            onClick = rememberDeleteSelected(context, alignMenuOpen, batchSelectedIds, selectedId, selectedChildId, selectedDockItem) { ids ->
                // The selection goes to the recycle bin as one undoable edit.
                runEdit(widgets, dockBars, guides, batchSelectedIds, selectedId, selectedChildId, eventEditTrigger,
                    propertyOpen, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH,
                    enteringId, dropTargetId, openFolderId, editMode, selectedBarId, selectedDockItem, placement,
                    DeleteWidgetsEdit(ids, scope, context, widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo))
            }
        ) },
        // 多选
        { ToolbarChip(if (multiSelectMode.value) "退出多选" else "多选",
            multiSelectMode.value,
            modifier = Modifier.widthIn(min = 76.dp),
            onClick = rememberToggleMultiSelect(
                multiSelectMode, alignMenuOpen, selectedId, selectedDockItem,
                selectedBarId, propertyOpen, batchSelectedIds, hidePickFor
            ))
        },
        // 对齐 / 收起
        { ToolbarChip(if (alignMenuOpen.value) "收起" else "对齐", alignMenuOpen.value,
            modifier = Modifier.widthIn(min = 76.dp),
            onClick = rememberToggleAlignMenu(context, selectedId, selectedChildId, batchSelectedIds, alignMenuOpen)
        ) },
        // 取消
        { ToolbarChip("取消", modifier = Modifier.widthIn(min = 76.dp),
            onClick = rememberClearSelection(
                batchSelectedIds, alignMenuOpen, selectedId, selectedChildId, selectedDockItem,
                selectedBarId
            ))
        },
        // 工具条
        { ToolbarChip("工具条", modifier = Modifier.widthIn(min = 76.dp),
            onClick = AddDockBarAction(
                widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo,
                editMode, selectedId, dockPickerBarId
            )
        ) },
        // 回收站
        { ToolbarChip("回收站", modifier = Modifier.widthIn(min = 76.dp),
            onClick = remember(recycleOpen) { OpenRecycleBinAction(recycleOpen) }) },
        // 完成
        { ToolbarChip("完成", true, modifier = Modifier.widthIn(min = 76.dp),
            onClick = ExitEditModeAction(
                editMode, selectedId, selectedDockItem, selectedChildId, selectedBarId,
                batchSelectedIds, multiSelectMode, hidePickFor,
                pasteSourceId, alignMenuOpen, marquee, marqueeHits, dropTargetId, guides,
                propertyOpen, eventEditTrigger, barPropertyId, shapeChildPickerFor,
                folderAddTargetId, dockFolderAddFor, dockFolderOpenId,
                resizingId, dockLayoutActive, scope,
                openFolderId, folderClosing, folderAnimJob, folderAnim
            )
        ) },
    )

    // ── Composable 落地 ─────────────────────────────────────────────────────
    Column(
        modifier = Modifier
            .safeDrawingPadding()
            .padding(horizontal = 8.dp, vertical = 24.dp)
            .background(Color(0xD91E232B), RoundedCornerShape(24.dp))
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Each lambda is called in list order inside the Column, so the chips stack from top to
        // bottom in the order settingsItems declares them, 4 dp apart and centred; moving an entry
        // in the list moves its button. The Column's 8 dp horizontal and 24 dp vertical padding
        // comes before background, so the rounded panel is inset from the safe-drawing area by
        // that much. The 6 dp padding that comes after background spaces the chips inside the
        // panel.
        settingsItems.forEach { it() }
    }
}
