/*
 * Holds top-level helpers for the launcher canvas, each working on Compose state holders passed in
 * by the caller. Undo and redo capture the current layout, ask the stack for a snapshot, apply it,
 * then refresh the undo and redo flags. Viewport moves run as a single cancellable job that keeps
 * the window refresh rate locked while it runs. Widget updates rewrite the widget list in place of
 * the old one, and the recycle bin is saved off the main thread. The visibility predicates decide
 * what is shown from the notification snapshot, the group toggles and the taskbar's running-app
 * state.
 */
package com.talleto.launcher.canvas

import android.app.Activity
import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import com.talleto.launcher.action.ActionExecutor
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.CanvasLayout
import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.ContactListProvider
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.GestureBinding
import com.talleto.launcher.data.IconPackInfo
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.SkinInfo
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetTrigger
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.data.widgetToggleOp
import com.talleto.launcher.dock.DOCK_BAR_PADDING
import com.talleto.launcher.dock.DOCK_ITEM_SPACING
import com.talleto.launcher.notify.NotificationHub
import com.talleto.launcher.notify.NotifyMessage
import com.talleto.launcher.pet.PetController
import com.talleto.launcher.pet.XiaozhiGuideUi
import com.talleto.launcher.pet.petVoiceManager
import com.talleto.launcher.widget.LocalAppWidgetHostEnabled
import com.talleto.launcher.widget.LocalCanvasEditMode
import com.talleto.launcher.widget.LocalIconMask
import com.talleto.launcher.widget.LocalTaskbarIconLongPress
import com.talleto.launcher.widget.AppWidgetBridge
import com.talleto.launcher.widget.RunningAppsProvider
import kotlin.collections.emptyList
import kotlin.math.abs
import kotlin.collections.emptySet
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.app.role.RoleManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.talleto.launcher.data.SkinManager
import com.talleto.launcher.data.ThemePreset
import com.talleto.launcher.data.ThemePresets
import com.talleto.launcher.data.WallpaperSource
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.data.WidgetAction

// ── Undo / Redo ──────────────────────────────────────────────────────────────

internal fun undoLayout(
    undoRedoStack: UndoRedoStack,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    scope: CoroutineScope,
    launcherData: MutableState<List<WidgetData>>,
    repositionId: MutableState<String?>,
    noteAutoExpand: MutableState<String?>,
    context: Context,
    dragId: MutableState<String?>,
    contentVisible: MutableState<Boolean>,
    contentKey: MutableState<String?>,
    resizeId: MutableState<String?>,
    pendingId: MutableState<String?>,
    coldResumeId: MutableState<String?>,
    closingIds: MutableState<Set<String>>,
    deletingId: MutableState<String?>,
    zoomAnim: Animatable<Float, AnimationVector1D>,
    pendingSnapshot: MutableState<LayoutSnapshot?>,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>
) {
    // The current layout is captured and handed to the stack before undoing; a null result means
    // nothing to undo, and the function returns without touching any state.
    val snapshot = undoRedoStack.undo(captureLayoutState(widgets, dockBars, recycleBin)) ?: return
    applyLayoutSnapshot(
        scope, widgets, dockBars, recycleBin, launcherData, repositionId, noteAutoExpand,
        context, dragId, contentVisible, contentKey, resizeId, pendingId, coldResumeId,
        closingIds, deletingId, zoomAnim, pendingSnapshot, snapshot
    )
    // Runs after the snapshot is applied, so canUndo and canRedo match the stack's new depth.
    refreshUndoStates(undoRedoStack, canUndo, canRedo)
}

internal fun redoLayout(
    undoRedoStack: UndoRedoStack,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    scope: CoroutineScope,
    launcherData: MutableState<List<WidgetData>>,
    repositionId: MutableState<String?>,
    noteAutoExpand: MutableState<String?>,
    context: Context,
    dragId: MutableState<String?>,
    contentVisible: MutableState<Boolean>,
    contentKey: MutableState<String?>,
    resizeId: MutableState<String?>,
    pendingId: MutableState<String?>,
    coldResumeId: MutableState<String?>,
    closingIds: MutableState<Set<String>>,
    deletingId: MutableState<String?>,
    zoomAnim: Animatable<Float, AnimationVector1D>,
    pendingSnapshot: MutableState<LayoutSnapshot?>,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>
) {
    // Mirrors undoLayout, with the stack's redo side supplying the snapshot.
    val snapshot = undoRedoStack.redo(captureLayoutState(widgets, dockBars, recycleBin)) ?: return
    applyLayoutSnapshot(
        scope, widgets, dockBars, recycleBin, launcherData, repositionId, noteAutoExpand,
        context, dragId, contentVisible, contentKey, resizeId, pendingId, coldResumeId,
        closingIds, deletingId, zoomAnim, pendingSnapshot, snapshot
    )
    refreshUndoStates(undoRedoStack, canUndo, canRedo)
}

// ── Viewport helpers ──

private fun viewportJob(state: MutableState<Job?>): Job? = state.value

private fun setViewportJob(state: MutableState<Job?>, value: Job?) { state.value = value }

internal fun animateViewport(
    ops: SystemOps,
    scope: CoroutineScope,
    viewportAnim: MutableState<Job?>,
    block: suspend CoroutineScope.() -> Unit
) {
    // Cancelling the previous job first means only one animation drives the viewport at a time; a
    // new gesture interrupts the old one.
    viewportJob(viewportAnim)?.cancel()
    // The lock is released in the finally block below, unless a newer animation has taken over the
    // viewport and still holds it.
    ops.setWindowRefreshRateLocked(true)
    setViewportJob(viewportAnim, scope.launch {
        try {
            block()
        } finally {
            if (viewportJob(viewportAnim) === coroutineContext[Job]) ops.setWindowRefreshRateLocked(false)
        }
    })
}

internal fun goHome(
    viewport: MutableState<ViewportState>,
    ops: SystemOps,
    scope: CoroutineScope,
    viewportAnim: MutableState<Job?>
) {
    // The viewport is read once at call time, so the animation starts from where the view was when
    // goHome was invoked.
    val vp = viewport.value
    // The move lasts 650 ms with emphasizedEasing, and the same spec is used for every value
    // goHomeStep animates.
    val spec = tween<Float>(650, easing = emphasizedEasing)
    animateViewport(ops, scope, viewportAnim) {
        // coroutineScope suspends until every child launched inside the step completes, so the
        // refresh-rate lock lasts for the whole animation.
        coroutineScope {
            goHomeStep(vp, spec, viewport)
        }
    }
}

internal fun flingViewport(
    viewport: MutableState<ViewportState>,
    ops: SystemOps,
    scope: CoroutineScope,
    viewportAnim: MutableState<Job?>,
    velocity: Velocity
) {
    val vp = viewport.value
    // Computed once from the scale at the start of the fling; for example, a scale of 2 gives 0.5.
    val invScale = 1f / vp.scale
    animateViewport(ops, scope, viewportAnim) {
        coroutineScope {
            flingStep(vp, velocity, invScale, viewport)
        }
    }
}

// ── Widget updater ──

/** Apply an update function to the widget matching [id]. */
internal fun updateWidget(
    widgetsHolder: MutableState<List<WidgetData>>,
    view: View,
    viewportHolder: MutableState<ViewportState>,
    id: String,
    update: (WidgetData) -> WidgetData
) {
    // Only the widget whose id matches is rebuilt. If no id matches, a copy of the unchanged list
    // is still written back.
    setWidgets(widgetsHolder, widgetsOf(widgetsHolder).map { widget ->
        if (widget.id != id) return@map widget
        val updated = update(widget)
        // When pinning via settings, also sync screenX/Y to current viewport position
        if (updated.pinned && !widget.pinned && view.width > 0 && view.height > 0) {
            val vp = viewportHolder.value
            val center = Offset(view.width / 2f, view.height / 2f)
            // The world position is projected around the view centre, then divided by the view
            // size to get a fraction. For example, sp.x = 540 on a 1080-wide view gives 0.5, and a
            // point off the left edge clamps to 0.
            val sp = worldToScreen(vp, Offset(updated.x, updated.y), center)
            updated.copy(
                pinXRatio = (sp.x / view.width).coerceIn(0f, 1f),
                pinYRatio = (sp.y / view.height).coerceIn(0f, 1f)
            )
        } else updated
    })
}

internal fun persistRecycleBin(scope: CoroutineScope, context: Context, entries: List<RecycleBinEntry>) {
    // Fire-and-forget save on the IO dispatcher; the caller does not wait for it, and the list is
    // written as it was passed.
    scope.launch(Dispatchers.IO) { LayoutRepository.saveRecycleBin(context, entries) }
}

// ── Numeric edit menu: move and size the selection ──

/** 菜单微调：按 dx/dy 移动选中的 Bar、控件、子项，或在 Bar 内挪动 dock 项的位置。 */
fun menuNudge(
    view: View,
    viewportState: MutableState<ViewportState>,
    barState: MutableState<String?>,
    dockItems: MutableState<List<DockBarData>>,
    density: Density,
    selectedId: MutableState<String?>,
    state: MutableState<List<WidgetData>>,
    selectedChildId: MutableState<String?>,
    selectedDockItemId: MutableState<String?>,
    dx: Float,
    dy: Float,
) {
    // 若选中的是 Bar，交给 Bar 的微调
    if (barState.value != null) {
        // A selected bar takes priority, so widget, child and dock-item selections are ignored
        // while it is set.
        menuBarNudge(view, dockItems, barState, density, dx, dy)
        return
    }
    selectedId.value?.let { id ->
        val widget = state.value.find { it.id == id } ?: return
        // Pinned widgets store their position as fractions of the view size, so the pixel delta is
        // converted to a ratio.
        if (widget.pinned) {
            // 固定控件：按屏宽/屏高换算成占比后移动，并夹在屏内
            val sw = view.width.toFloat().coerceAtLeast(1f)
            val sh = view.height.toFloat().coerceAtLeast(1f)
            val clampW = widget.width.coerceAtLeast(24f)
            val clampH = widget.height.coerceAtLeast(24f)
            // This is the largest ratio that keeps the widget's far edge on screen. For example, a
            // 1080 px view and a 200 px widget give 880/1080 ≈ 0.815.
            val maxTX = (view.width - clampW).coerceAtLeast(0f) / sw
            val maxTY = (view.height - clampH).coerceAtLeast(0f) / sh
            updateWidget(state, view, viewportState, widget.id) {
                it.copy(
                    pinXRatio = if (it.isStatusBarShape) 0f
                    else (it.pinXRatio + dx / sw).coerceIn(0f, maxTX),
                    pinYRatio = (it.pinYRatio + dy / sh).coerceIn(0f, maxTY),
                )
            }
        } else {
            // Unpinned widgets are moved on the canvas instead of by screen ratio.
            nudgeWidgetBy(viewportState, state, widget.id, dx, dy)
        }
        return
    }
    selectedChildId.value?.let { childId ->
        val child = state.value.find { it.id == childId && it.parentShapeId != null }
            ?: return
        // Child offsets are in canvas units, so the screen delta is divided by the viewport scale.
        // At scale 0.5, dx 10 moves x by 20. The 0.05 floor caps the boost at 20 times.
        val scale = viewportState.value.scale.coerceAtLeast(0.05f)
        updateWidget(state, view, viewportState, child.id) {
            it.copy(
                x = child.x + dx / scale,
                y = child.y + dy / scale,
            )
        }
        return
    }
    selectedDockItemId.value?.let { itemId ->
        val item = dockItems.value.firstNotNullOfOrNull { bar ->
            bar.items.firstOrNull { it.id == itemId }?.let { bar to it }
        } ?: return
        val bar = item.first
        val fromIndex = bar.items.indexOfFirst { it.id == itemId }
        if (fromIndex < 0) return
        // A dock item is not moved freely. The nudge reorders it along the bar's axis, and only
        // the sign of the delta matters.
        val direction = if (bar.horizontal) dx else dy
        if (direction == 0f) return
        val delta = if (direction > 0f) 1 else -1
        // The item moves one slot and is clamped to the ends, so a nudge past the first or last
        // slot changes nothing.
        val toIndex = (fromIndex + delta).coerceIn(0, bar.items.size - 1)
        if (toIndex != fromIndex) {
            reorderDockItem(dockItems, bar.id, itemId, toIndex)
        }
    }
}

/** 菜单：按给定 dp 设置选中元素的尺寸（状态栏形状的宽度保持不变）；子项夹在父容器内。 */
fun menuResize(
    density: Density,
    view: View,
    barState: MutableState<String?>,
    dockItems: MutableState<List<DockBarData>>,
    selectedId: MutableState<String?>,
    state: MutableState<List<WidgetData>>,
    viewportState: MutableState<ViewportState>,
    selectedChildId: MutableState<String?>,
    selectedDockItemId: MutableState<String?>,
    newWidth: Float?,
    newHeight: Float?,
) {
    // Null keeps the current dimension. Otherwise the dp value is converted to pixels.
    val wPx = newWidth?.let { with(density) { it.dp.toPx() } }
    val hPx = newHeight?.let { with(density) { it.dp.toPx() } }
    // Widget and child sizes are limited to 24 to 1200 dp.
    val minPx = with(density) { 24.dp.toPx() }
    val maxPx = with(density) { 1200.dp.toPx() }
    // 选中 Bar：交给 Bar 的尺寸调整（传入原始 dp 值）
    if (barState.value != null) {
        // The bar resize gets the raw dp values, not the pixel values.
        menuBarResize(density, view, dockItems, barState, newWidth, newHeight)
        return
    }
    val id = selectedId.value
    if (id != null) {
        val w = state.value.find { it.id == id } ?: return
        val nextW = if (w.isStatusBarShape) w.width else (wPx ?: w.width).coerceIn(minPx, maxPx)
        val nextH = (hPx ?: w.height).coerceIn(minPx, maxPx)
        if (w.pinned) {
            // 固定控件：位置占比夹回屏内
            val sw = view.width.toFloat().coerceAtLeast(1f)
            val sh = view.height.toFloat().coerceAtLeast(1f)
            // A larger size narrows the allowed ratio range, so the existing ratios are clamped
            // again.
            val maxTX = (view.width - nextW).coerceAtLeast(0f) / sw
            val maxTY = (view.height - nextH).coerceAtLeast(0f) / sh
            updateWidget(state, view, viewportState, w.id) {
                it.copy(
                    width = nextW,
                    height = nextH,
                    pinXRatio = if (it.isStatusBarShape) 0f else it.pinXRatio.coerceIn(0f, maxTX),
                    pinYRatio = it.pinYRatio.coerceIn(0f, maxTY),
                )
            }
        } else {
            updateWidget(state, view, viewportState, w.id) {
                it.copy(
                    width = nextW,
                    height = nextH,
                    x = if (it.isStatusBarShape) 0f else it.x,
                )
            }
        }
        return
    }
    // 子项：尺寸与位置夹在父容器内边距以内，不缩放
    selectedChildId.value?.let { childId ->
        val child = state.value.find { it.id == childId && it.parentShapeId != null }
            ?: return
        val parent = state.value.find { it.id == child.parentShapeId } ?: return
        val pad = parent.style.contentPadding
        // A status-bar parent spans the whole view width. For example, a 300 px parent with 12 px
        // padding gives innerW 276.
        val innerW = (if (parent.isStatusBarShape) view.width.toFloat() else parent.width) - pad * 2
        val innerH = parent.height - pad * 2
        // The upper bound is floored at minPx so coerceIn still has a valid range when the
        // parent's inner area is under 24 dp.
        val nextW = (wPx ?: child.width).coerceIn(minPx, innerW.coerceAtLeast(minPx))
        val nextH = (hPx ?: child.height).coerceIn(minPx, innerH.coerceAtLeast(minPx))
        // Position is clamped so the resized child stays inside the parent's padded area.
        val maxX = (innerW - nextW).coerceAtLeast(0f)
        val maxY = (innerH - nextH).coerceAtLeast(0f)
        updateWidget(state, view, viewportState, child.id) {
            it.copy(
                width = nextW,
                height = nextH,
                x = it.x.coerceIn(0f, maxX),
                y = it.y.coerceIn(0f, maxY),
            )
        }
        return
    }
    selectedDockItemId.value?.let { itemId ->
        val bar = dockItems.value.firstOrNull { bar -> bar.items.any { it.id == itemId } } ?: return
        updateDockItem(dockItems, bar.id, itemId) { it }
    }
}

// ── Dragging widgets ──

/**
 * Dragged folders and unknown ids get no target, so a folder is never dropped onto another item.
 */
private fun updateDropTarget(
    widgets: MutableState<List<WidgetData>>,
    dropTargetId: MutableState<String?>,
    dropExcludedIds: MutableState<Set<String>>,
    draggedId: String
) {
    val dragged = widgets.value.find { it.id == draggedId }
    if (dragged == null || dragged.type == WidgetType.FOLDER) {
        dropTargetId.value = null
        return
    }
    // The dragged id is added so the widget can never target itself.
    val excluded = dropExcludedIds.value + draggedId
    // The topmost app or folder under the dragged widget's center is the target.
    val target = widgets.value.lastOrNull { target ->
        target.id !in excluded &&
            target.parentShapeId == null &&
            (target.type == WidgetType.APP || target.type == WidgetType.FOLDER) &&
            dragged.centerX in target.x..(target.x + target.width) &&
            dragged.centerY in target.y..(target.y + target.height)
    }
    dropTargetId.value = target?.id
}

internal fun settleWidget(
    density: Density,
    viewport: MutableState<ViewportState>,
    settings: LauncherSettings,
    widgets: MutableState<List<WidgetData>>,
    widgetId: String
) {
    val index = widgets.value.indexOfFirst { it.id == widgetId }
    if (index < 0) return
    val current = widgets.value[index]
    // Widgets inside a shape are not used as snap references.
    val others = widgets.value.filter { it.id != widgetId && it.parentShapeId == null }
    val snapDistance = with(density) { 8.dp.toPx() }
    // The guide threshold is scaled into canvas units. At density 2 and scale 2, 12px becomes 6.
    // The snap distance is not scaled.
    val guideDistance = with(density) { 6.dp.toPx() } / viewport.value.scale
    val settled = computeSnapAndGuides(
        current.x,
        current.y,
        current.width,
        current.height,
        others,
        snapDistance,
        guideDistance,
        settings.snapToGrid,
        settings.showAlignGuides
    )
    // The list is replaced at the same index, so draw order is kept. Status-bar shapes stay pinned
    // at x=0 while y still settles.
    widgets.value = widgets.value.toMutableList().also { list ->
        list[index] = current.copy(
            x = if (current.isStatusBarShape) 0f else settled.x,
            y = settled.y
        )
    }
}

/**
 * ids must be non-empty, because both the default draggedId and the single-widget branch call
 * first().
 */
internal fun moveWidgetsBy(
    density: Density,
    viewport: MutableState<ViewportState>,
    settings: LauncherSettings,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    alignGuides: MutableState<List<AlignGuide>>,
    selectedIds: MutableState<Set<String>>,
    focusedWidgetId: MutableState<String?>,
    openFolderId: MutableState<String?>,
    pendingDockId: MutableState<String?>,
    dockEditing: MutableState<Boolean>,
    recentlyDeleted: MutableState<List<WidgetData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    editCounter: MutableState<Int>,
    dragStartX: MutableState<Float>,
    dragStartY: MutableState<Float>,
    resizingId: MutableState<String?>,
    dropTargetId: MutableState<String?>,
    snapTargetId: MutableState<String?>,
    dragging: MutableState<Boolean>,
    actionAnchorId: MutableState<String?>,
    actionReferenceId: MutableState<String?>,
    pendingPlacement: MutableState<PlacementPayload?>,
    dropExcludedIds: MutableState<Set<String>>,
    ids: Set<String>,
    delta: Offset,
    draggedId: String = ids.first()
) {
    // A single widget moves through runEdit with moveWidgetBy. A group is only offset by delta,
    // with no snapping or settling.
    if (ids.size == 1) {
        runEdit(
            widgets, dockBars, alignGuides, selectedIds, focusedWidgetId, openFolderId, pendingDockId, dockEditing,
            recentlyDeleted, recycleBin, editCounter, dragStartX, dragStartY, resizingId, dropTargetId, snapTargetId,
            dragging, actionAnchorId, actionReferenceId, pendingPlacement
        ) {
            moveWidgetBy(ids.first(), delta, density, viewport, settings)
        }
    } else {
        widgets.value = widgets.value.map { widget ->
            if (widget.id !in ids) widget
            else widget.copy(x = widget.x + delta.x, y = widget.y + delta.y)
        }
    }
    // The drop target is recomputed after every move in either branch.
    updateDropTarget(widgets, dropTargetId, dropExcludedIds, draggedId)
}

// ══════════════════════════════════════════════════════════════════════════════
// Visibility predicates
// ══════════════════════════════════════════════════════════════════════════════

internal fun widgetDailyVisible(
    msgSnapshot: Map<String, List<NotifyMessage>>,
    widget: WidgetData
): Boolean = !widget.hidden
    && (widget.type != WidgetType.MESSAGE_ANCHOR || !widget.defHidden || msgSnapshot.isNotEmpty())
    && (widget.type != WidgetType.TEXT || !widget.defHidden
        || (widget.showOnState
            && !widget.notifyPkg.isNullOrBlank()
            && msgSnapshot[widget.notifyPkg].orEmpty().isNotEmpty()))
    && (widget.type != WidgetType.TASKBAR
        || RunningAppsProvider.state.hasContent(widget.taskbarWindowMin))

/** The apps the pet can open by name: the canvas's app icons shown today, then the dock bars' apps. */
internal object PetAppCandidates {
    fun openAppCandidates(
        widgets: MutableState<List<WidgetData>>,
        notifications: Map<String, List<NotifyMessage>>,
        dockBars: MutableState<List<DockBarData>>,
    ): List<WidgetData> =
        (widgets.value.filter { widgetDailyVisible(notifications, it) } + dockBars.value.flatMap { it.items })
            .filter { it.type == WidgetType.APP }
}

private fun layoutSizeOf(state: MutableState<IntSize>): IntSize = state.value

internal fun setLayoutSize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

/**
 * An empty map means no group override is held in state.
 */
private fun visibilityGroupsOf(state: MutableState<Map<String, Boolean>>): Map<String, Boolean>? = state.value.takeIf { it.isNotEmpty() }

internal fun childDailyVisible(
    visibilityGroups: HashMap<String, Boolean>,
    msgSnapshot: Map<String, List<NotifyMessage>>,
    visibilityGroupsState: MutableState<Map<String, Boolean>>,
    widget: WidgetData
): Boolean {
    // Message anchors ignore the group toggles; only their own notification state counts.
    if (widget.type == WidgetType.MESSAGE_ANCHOR) return childVisibleIn(msgSnapshot, widget, emptyMap())
    // A non-empty map held in state takes precedence; otherwise the HashMap is copied, keeping only
    // entries equal to true.
    val groups = visibilityGroupsOf(visibilityGroupsState) ?: visibilityGroups.mapValues { it.value == true }
    return childVisibleIn(msgSnapshot, widget, groups)
}

private fun childVisibleIn(
    msgSnapshot: Map<String, List<NotifyMessage>>,
    widget: WidgetData,
    groups: Map<String, Boolean>
): Boolean =
    !widget.hidden && when {
        // A default-hidden anchor appears as soon as any package has messages in the snapshot.
        widget.type == WidgetType.MESSAGE_ANCHOR -> !widget.defHidden || msgSnapshot.isNotEmpty()
        // Widgets that are not default-hidden are always shown, unless hidden is set.
        !widget.defHidden -> true
        // A default-hidden text widget tied to a package shows only if showOnState is set and that
        // package has messages. Other default-hidden widgets also need a toggle op and a true
        // group entry under their own id; a missing entry keeps them hidden.
        widget.type == WidgetType.TEXT && !widget.notifyPkg.isNullOrBlank() ->
            widget.showOnState && msgSnapshot[widget.notifyPkg].orEmpty().isNotEmpty()
        else -> widget.showOnState && widgetToggleOp(widget) != null && groups[widget.id] == true
    }

// ══════════════════════════════════════════════════════════════════════════════
// The home screen
// ══════════════════════════════════════════════════════════════════════════════

/**
 * The home screen: the infinite canvas and every layer on it, in one Box from bottom to top. The
 * Activity hands in the settings, the wallpapers, the skins and the actions that write settings;
 * everything else is remembered here once and handed to the layers by name.
 */
@Composable
fun LauncherCanvasScreen(
    settings: LauncherSettings,
    actions: LauncherActions,
    savedViewport: ViewportState?,
    recentApps: List<String>,
    notificationAuthorized: Boolean,
    overlayAuthorized: Boolean,
    a11yEnabled: Boolean,
    isDefaultHome: Boolean,
    customWallpaper: ImageBitmap?,
    builtinWallpaper: ImageBitmap?,
    skinWallpaper: ImageBitmap?,
    systemWallpaper: ImageBitmap?,
    wallpaperPrimaryColor: Int?,
    skins: List<SkinInfo>,
    skinPreviews: Map<String, ImageBitmap>,
    xiaozhiBind: XiaozhiBindUi?,
    xiaozhiGuide: XiaozhiGuideUi?,
    xiaozhiNames: XiaozhiNamesUi?,
    oneTapAsk: Int,
    launchImagePicker: ((String) -> Unit) -> Unit,
    launchContactPicker: ((PlacementPayload) -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val currentSettings = rememberUpdatedState(settings)
    val notifications by NotificationHub.messages.collectAsState()

    // ── Layout, recycle bin and lists ──
    val widgets = remember { mutableStateOf<List<WidgetData>>(emptyList()) }
    val dockBars = remember { mutableStateOf<List<DockBarData>>(emptyList()) }
    val recycleBin = remember { mutableStateOf<List<RecycleBinEntry>>(emptyList()) }
    val exitingWidgets = remember { mutableStateOf<List<WidgetData>>(emptyList()) }
    val apps = remember { mutableStateOf<List<AppInfo>>(emptyList()) }
    val iconPacks = remember { mutableStateOf<List<IconPackInfo>>(emptyList()) }
    val contacts = remember { mutableStateOf<List<ContactInfo>>(emptyList()) }
    val layoutLoaded = remember { mutableStateOf(false) }
    val undoRedo = remember { UndoRedoStack() }
    val canUndo = remember { mutableStateOf(false) }
    val canRedo = remember { mutableStateOf(false) }
    val propertySessionSnapshot = remember { mutableStateOf<LayoutSnapshot?>(null) }

    // ── Viewport ──
    val viewport = remember { mutableStateOf(ViewportState()) }
    val viewportRestored = remember { mutableStateOf(false) }
    val viewportAnimJob = remember { mutableStateOf<Job?>(null) }
    val windowSizePx = remember { mutableStateOf(IntSize.Zero) }

    // ── Edit mode, selection, marquee, guides ──
    val editMode = remember { mutableStateOf(false) }
    val selectedId = remember { mutableStateOf<String?>(null) }
    val selectedDockItem = remember { mutableStateOf<String?>(null) }
    val selectedChildId = remember { mutableStateOf<String?>(null) }
    val selectedBarId = remember { mutableStateOf<String?>(null) }
    val batchSelectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val multiSelectMode = remember { mutableStateOf(false) }
    val marquee = remember { mutableStateOf<MarqueeRect?>(null) }
    val marqueeHits = remember { mutableStateOf<Set<String>>(emptySet()) }
    val guides = remember { mutableStateOf<List<AlignGuide>>(emptyList()) }
    val dropTargetId = remember { mutableStateOf<String?>(null) }
    val enteringId = remember { mutableStateOf<String?>(null) }
    val eventEditTrigger = remember { mutableStateOf<String?>(null) }
    val propertyOpen = remember { mutableStateOf(false) }
    val barPropertyId = remember { mutableStateOf<String?>(null) }
    val resizingId = remember { mutableStateOf<String?>(null) }
    val draggingIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val pasteSourceId = remember { mutableStateOf<String?>(null) }
    val alignMenuOpen = remember { mutableStateOf(false) }
    val dockLayoutActive = remember { mutableStateOf(false) }
    val hidePickFor = remember { mutableStateOf<Pair<String, String>?>(null) }
    val autoHideIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val autoHideAnim = remember { mutableStateOf(false) }
    val showAnimIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val settledVis = remember { mutableStateOf<Map<String, Boolean>>(emptyMap()) }
    val autoVis = remember { HashMap<String, Boolean>() }
    val launchingId = remember { mutableStateOf<String?>(null) }
    val editMenuStepDp = remember { mutableStateOf(1f) }

    // ── Two-finger pinch on a widget or a dock bar in edit mode ──
    val widgetPinchLive = remember { mutableStateOf(false) }
    val widgetTwoFingerMode = remember { mutableStateOf(0) }
    val widgetPinchDir = remember { mutableStateOf(0) }
    val widgetTwoFingerPanDist = remember { mutableStateOf(0f) }
    val widgetPinchBaseW = remember { mutableStateOf(0f) }
    val widgetPinchBaseH = remember { mutableStateOf(0f) }
    val widgetPinchUndoPushed = remember { mutableStateOf(false) }
    val barPinchLive = remember { mutableStateOf(false) }
    val barPinchId = remember { mutableStateOf<String?>(null) }
    val barPinchDir = remember { mutableStateOf(0) }
    val barTwoFingerMode = remember { mutableStateOf(0) }
    val barTwoFingerPanDist = remember { mutableStateOf(0f) }
    val barPinchBaseW = remember { mutableStateOf(0f) }
    val barPinchBaseH = remember { mutableStateOf(0f) }
    val barPinchBaseX = remember { mutableStateOf(0f) }
    val barPinchBaseY = remember { mutableStateOf(0f) }

    // ── Folders and portals ──
    val openFolderId = remember { mutableStateOf<String?>(null) }
    val folderClosing = remember { mutableStateOf(false) }
    val folderAnimJob = remember { mutableStateOf<Job?>(null) }
    val folderAnim = remember { Animatable(0f) }
    val dockFolderOpenId = remember { mutableStateOf<String?>(null) }
    val folderAddTargetId = remember { mutableStateOf<String?>(null) }
    val dockFolderAddFor = remember { mutableStateOf<Pair<String, String>?>(null) }
    val shapeChildPickerFor = remember { mutableStateOf<String?>(null) }
    val portalActiveId = remember { mutableStateOf<String?>(null) }
    val portalPickForId = remember { mutableStateOf<String?>(null) }
    val portalReturnViewport = remember { mutableStateOf<ViewportState?>(null) }

    // ── Adding and placing ──
    val placement = remember { mutableStateOf<PlacementPayload?>(null) }
    val repoOpen = remember { mutableStateOf(false) }
    val dockPickerBarId = remember { mutableStateOf<String?>(null) }
    val pendingAppAdd = remember { mutableStateOf<AppAddRequest?>(null) }
    val lastAddTarget = remember { mutableStateOf<AddTarget?>(null) }
    val pendingAppWidgetTarget = remember { mutableStateOf<AddTarget?>(null) }
    val pendingAppWidgetBind = remember { mutableStateOf<Triple<Int, String, String>?>(null) }
    val permissionHint = remember { mutableStateOf<ComponentPermissionHint?>(null) }

    // ── Menus, search, drawer, contacts, recycle bin, volume ──
    val shortcutMenuId = remember { mutableStateOf<String?>(null) }
    val dockShortcutTarget = remember { mutableStateOf<WidgetData?>(null) }
    val taskbarIconMenu = remember { mutableStateOf<TaskbarIconMenuTarget?>(null) }
    val searchOverlayId = remember { mutableStateOf<String?>(null) }
    val drawerOpen = remember { mutableStateOf(false) }
    val drawerSettled = remember { mutableStateOf(false) }
    val drawerProgress = remember { Animatable(0f) }
    val contactsOpen = remember { mutableStateOf(false) }
    val contactsSettled = remember { mutableStateOf(false) }
    val contactsPanelEnabled = remember { mutableStateOf(false) }
    val contactsAuthorized = remember { mutableStateOf(false) }
    val contactsProgress = remember { Animatable(0f) }
    val recycleOpen = remember { mutableStateOf(false) }
    val volumePanelOpen = remember { mutableStateOf(false) }

    // ── Settings sheet, first-run guide, voice ──
    val settingsOpen = remember { mutableStateOf(false) }
    val gestureEditSlot = remember { mutableStateOf<String?>(null) }
    val guideSheetPage = remember { mutableStateOf<Int?>(null) }
    val exportSkinFallbackName = remember { mutableStateOf<String?>(null) }
    val guideStep = remember { mutableStateOf(-1) }
    val guideTargets = remember { mutableStateMapOf<Int, Rect>() }
    val guideDoneAt = remember { mutableStateOf(0L) }
    val voiceSheetOpen = remember { mutableStateOf(false) }
    val voiceInboxOpen = remember { mutableStateOf(false) }

    // ── Gestures, pet, device toggles ──
    val ringState = remember { LongPressRingState() }
    val petController = remember { PetController() }
    val lastPetTapMs = remember { mutableStateOf(0L) }
    val petPendingTapMs = remember { mutableStateOf(0L) }
    val petPendingTapPos = remember { mutableStateOf(Offset.Zero) }
    val prevSettingsOpen = remember { mutableStateOf(false) }
    val gridAlpha = remember { Animatable(0f) }

    // ── Launchers ──
    val contactsPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        contactsAuthorized.value = granted
        if (granted) loadContactsAsync(scope, context, contacts, contactsPanelEnabled) else contactsPanelEnabled.value = false
    }
    // The system's bind page answers for the app widget picked last: bound, it goes to the pick's
    // target; refused, its host id is given back.
    val appWidgetBindLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val (id, _, label) = pendingAppWidgetBind.value ?: return@rememberLauncherForActivityResult
        pendingAppWidgetBind.value = null
        if (result.resultCode == Activity.RESULT_OK) {
            commitAddTarget(
                context, notificationAuthorized, permissionHint, placement, widgets, dockBars, recycleBin, undoRedo, canUndo,
                canRedo, density, selectedDockItem, view, selectedId, selectedChildId, guides, batchSelectedIds,
                eventEditTrigger, propertyOpen, exitingWidgets, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH,
                enteringId, dropTargetId, openFolderId, editMode, selectedBarId, pendingAppWidgetTarget.value,
                PlacementPayload(WidgetType.APPWIDGET, appWidgetId = id, appWidgetLabel = label),
            )
        } else {
            AppWidgetBridge.release(id)
        }
        pendingAppWidgetTarget.value = null
    }
    val permissionHintLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), PermissionHintCallback)
    val exportSkinLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) scope.launch {
            exportSkinLauncher(context, uri, exportSkinFallbackName.value ?: "我的桌面", CanvasLayout(LayoutRepository.LAYOUT_VERSION, widgets.value, dockBars.value),
                currentSettings.value.iconMask, currentSettings.value.wallpaperSource, currentSettings.value.activeSkinId)
        }
    }
    val phoneStateLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), PhoneStateCallback)
    val bluetoothConnectLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), bluetoothConnectCallback)
    val sys = remember { SystemOps(context, scope, phoneStateLauncher, bluetoothConnectLauncher) }

    // ── Load, restore and autosave ──
    LaunchedEffect(Unit) {
        val layout = withContext(Dispatchers.IO) { loadCanvasLayout(context) }
        setWidgets(widgets, layout.widgets)
        setDockBars(dockBars, layout.dockBars)
        recycleBin.value = withContext(Dispatchers.IO) { loadRecycleBin(context) }
        layoutLoaded.value = true
        iconPacks.value = withContext(Dispatchers.IO) { IconPackLister(context)(this) }
        loadAndPreloadApps(context, apps)
    }
    DisposableEffect(Unit) {
        val receiver = PackageChangeReceiver(scope, context.applicationContext, apps)
        context.registerReceiver(receiver, IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            addDataScheme("package")
        })
        PackageReceiverDisposable(context, receiver)
    }
    // The stored viewport is taken once, when it first arrives; saving starts only after that.
    LaunchedEffect(savedViewport) {
        if (!viewportRestored.value && savedViewport != null) {
            viewport.value = savedViewport
            viewportRestored.value = true
        }
    }
    LaunchedEffect(Unit) {
        snapshotFlow { viewport.value }.collectLatest(ViewportSaver(viewportRestored, context))
    }
    LaunchedEffect(Unit) {
        snapshotFlow { widgets.value to dockBars.value }.collectLatest(LayoutLoadedSaver(layoutLoaded, context))
    }
    // Grid lines show in edit mode; the dots of the show-grid setting fade in as they fade out.
    LaunchedEffect(editMode.value) {
        gridAlpha.animateTo(if (editMode.value) 1f else 0f, tween(220))
    }
    val homeIdle = !editMode.value && !settingsOpen.value && !drawerOpen.value && !contactsOpen.value &&
        !recycleOpen.value && placement.value == null && openFolderId.value == null
    LaunchedEffect(homeIdle, block = HomeIdleUpdater(homeIdle))
    // Permission self-check of the loaded layout: one missing permission, each at most once a day.
    LaunchedEffect(layoutLoaded.value) {
        if (layoutLoaded.value) selfCheckLayout(context, widgets.value, dockBars.value, settings, notificationAuthorized)?.let { permissionHint.value = it }
    }
    // First-run guide: shown while the store says it was never finished; it moves on as the user
    // enters edit mode, opens the settings, the appearance page and the online themes. After it,
    // the one-tap setup is offered.
    LaunchedEffect(Unit) { LauncherRepository.settingsFlow(context).collect(GuideStepFlowCollector(guideStep)) }
    LaunchedEffect(editMode.value, settingsOpen.value, guideSheetPage.value) {
        advanceGuide(guideStep, editMode.value, settingsOpen.value, guideSheetPage.value, GuideFinish(guideStep, guideTargets, scope, guideDoneAt, context))
    }
    LaunchedEffect(guideDoneAt.value) { if (guideDoneAt.value > 0) actions.onOneTapAskNow() }

    // Canvas input is live while no full-screen sheet covers it.
    val inputActive = !settingsOpen.value && !drawerOpen.value && !contactsOpen.value && !recycleOpen.value &&
        placement.value == null
    val topEdgeHeightPx = with(density) { 32.dp.toPx() }

    BackHandler {
        dispatchBack(
            recycleOpen, volumePanelOpen, settingsOpen, gestureEditSlot, searchOverlayId, dockShortcutTarget,
            shortcutMenuId, taskbarIconMenu, portalPickForId, portalActiveId, viewport, portalReturnViewport, sys,
            scope, viewportAnimJob, openFolderId, folderClosing, folderAnimJob, folderAnim, eventEditTrigger,
            dockPickerBarId, dockFolderOpenId, dockFolderAddFor, barPropertyId, shapeChildPickerFor,
            folderAddTargetId, pasteSourceId, placement, propertyOpen, repoOpen, contactsOpen, contactsProgress,
            contactsSettled, drawerOpen, drawerProgress, drawerSettled, editMode, selectedId, selectedDockItem,
            selectedChildId, selectedBarId, batchSelectedIds, multiSelectMode, hidePickFor, alignMenuOpen, marquee,
            marqueeHits, dropTargetId, guides, resizingId, dockLayoutActive,
        )
    }

    // The pet: its hit boxes for widget visits, the single tap fired once no second tap came, and
    // the greeting when the settings sheet closes.
    petController.widgetRects = LauncherWidgetRects(viewport, view, widgets, notifications)
    petController.appIconLookup = AppCandidateLookup(widgets, notifications, dockBars)
    petController.onOpenVoiceSheet = OpenVoiceSheet(voiceSheetOpen)
    LaunchedEffect(petPendingTapMs.value) { petTapAfterDelay(petController, petPendingTapMs, petPendingTapPos) }
    LaunchedEffect(settingsOpen.value) { settingsReturnEffect(prevSettingsOpen, settingsOpen, petController) }

    // Running apps are tracked while a taskbar widget is on the canvas or in a dock bar.
    val hasTaskbarWidget = widgets.value.any { it.type == WidgetType.TASKBAR } ||
        dockBars.value.any { bar -> bar.items.any { it.type == WidgetType.TASKBAR } }
    DisposableEffect(hasTaskbarWidget) {
        if (hasTaskbarWidget) RunningAppsProvider.start(context)
        TaskbarDisposable(hasTaskbarWidget)
    }
    // The widget being edited in the property sheet: a dock item, a shape child or a widget.
    val selectedDockWidgetItem = selectedDockItem.value?.let { id ->
        dockBars.value.flatMap(SelectedDockWidgetItemSelector).find { it.id == id }
    }
    val editingWidget = selectedDockWidgetItem
        ?: (selectedChildId.value ?: selectedId.value)?.let { id -> widgets.value.find { it.id == id } }

    // Icons follow the launcher-wide mask; a long-press on a taskbar icon opens its menu.
    CompositionLocalProvider(
        LocalIconMask provides settings.iconMask,
        LocalTaskbarIconLongPress provides { app, rect -> taskbarIconMenu.value = TaskbarIconMenuTarget(app, rect) },
    ) {
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(settings.petEnabled, inputActive) {
                petGestures(
                    settings, inputActive, petController, viewport, view, density, editMode, widgets, notifications,
                    lastPetTapMs, petPendingTapMs, petPendingTapPos,
                )
            }
            .pointerInput(inputActive) {
                canvasPointerInput(
                    inputActive, topEdgeHeightPx, viewportAnimJob, density, viewport, editMode, openFolderId,
                    selectedId, selectedBarId, widgetPinchLive, widgetTwoFingerMode, widgetPinchDir,
                    widgetTwoFingerPanDist, widgets, widgetPinchBaseW, widgetPinchBaseH, widgetPinchUndoPushed,
                    dockBars, recycleBin, undoRedo, canUndo, canRedo, guides, batchSelectedIds, selectedChildId,
                    eventEditTrigger, propertyOpen, exitingWidgets, enteringId, dropTargetId, selectedDockItem,
                    placement, barPinchLive, barPinchId, barPinchDir, barTwoFingerMode, barTwoFingerPanDist,
                    barPinchBaseW, barPinchBaseH, barPinchBaseX, barPinchBaseY, view, sys, scope, marquee, context,
                    currentSettings, settingsOpen, recycleOpen, drawerOpen, drawerProgress, drawerSettled,
                    contactsPermLauncher, contactsOpen, contactsPanelEnabled, contactsAuthorized, contacts,
                    contactsProgress, contactsSettled, repoOpen, volumePanelOpen,
                )
            }
    ) {
        // Wallpaper (system, built-in, skin or custom), window size, status-bar colour.
        LauncherCanvasScreenWallpaperLayers(
            settings, customWallpaper, builtinWallpaper, skinWallpaper, systemWallpaper, windowSizePx,
            shortcutMenuId, dockShortcutTarget, widgets, view, dockBars, density, wallpaperPrimaryColor, viewport,
        )(this)
        // Grid: long-press and marquee, tap and double-tap on empty canvas, grid lines and dots.
        CanvasGridLayer(
            inputActive, settings, viewport, petController, ringState, view, widgets, editMode, marquee,
            marqueeHits, batchSelectedIds, selectedId, selectedDockItem, propertyOpen, sys, openFolderId, scope,
            folderClosing, folderAnimJob, folderAnim, notifications, autoHideIds, dockBars, autoHideAnim, guides,
            selectedChildId, eventEditTrigger, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW,
            widgetPinchBaseH, enteringId, dropTargetId, selectedBarId, placement, viewportAnimJob, customWallpaper,
            builtinWallpaper, skinWallpaper, systemWallpaper, with(density) { 24.dp.toPx() }, gridAlpha,
            with(density) { 2.dp.toPx() }, with(density) { 2.dp.toPx() },
        )(this)
        // Pet under the widgets.
        PetUnderLayer(petController, settings, viewport, settingsOpen, editMode)(this)
        // Widget world: the widgets on the canvas, hosting system app widgets, aware of edit mode.
        CompositionLocalProvider(LocalAppWidgetHostEnabled provides true, LocalCanvasEditMode provides editMode.value) {
            WidgetWorldLayerBlock(
                petController, viewport, ringState, exitingWidgets, launchingId, widgets, dockBars, guides,
                batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen, recycleBin, widgetPinchDir,
                widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId, editMode, selectedBarId,
                selectedDockItem, placement, density, resizingId, notifications, marqueeHits, draggingIds, showAnimIds,
                multiSelectMode, sys, context, autoHideIds, autoHideAnim, searchOverlayId, settingsOpen, recycleOpen, scope,
                drawerOpen, drawerProgress, drawerSettled, contactsPermLauncher, contactsOpen, contactsPanelEnabled,
                contactsAuthorized, contacts, contactsProgress, contactsSettled, viewportAnimJob, repoOpen, volumePanelOpen,
                undoRedo, canUndo, canRedo, view, autoVis, settledVis, hidePickFor, folderClosing, folderAnimJob, folderAnim,
                portalReturnViewport, portalActiveId, dockShortcutTarget, shortcutMenuId, settings,
            )()
        }
        // Notification bubbles, anchored on the message-anchor widget (else the bottom-right corner).
        with(NotificationBubbleCall(viewport, notifications, settings, notificationAuthorized, widgets, editMode)) { invoke() }
        // Dock bars on the canvas: their items launch on a tap; in edit mode a bar is selected,
        // dragged, resized, flipped or deleted and its items reordered.
        with(
            DockBarLayerBlock(
                ringState, launchingId, dockLayoutActive, barPropertyId, selectedBarId, selectedId, selectedChildId,
                selectedDockItem, propertyOpen, editMode, dockBars, notifications, batchSelectedIds, multiSelectMode,
                hidePickFor, dockFolderOpenId, sys, context, autoHideIds, widgets, autoHideAnim, guides, eventEditTrigger,
                exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId,
                openFolderId, placement, searchOverlayId, settingsOpen, recycleOpen, scope, drawerOpen, drawerProgress,
                drawerSettled, contactsPermLauncher, contactsOpen, contactsPanelEnabled, contactsAuthorized, contacts,
                contactsProgress, contactsSettled, viewport, viewportAnimJob, repoOpen, volumePanelOpen, showAnimIds,
                shortcutMenuId, dockShortcutTarget, undoRedo, canUndo, canRedo,
            )
        ) { invoke() }
        // With no dock bar, a hint at the bottom adds one.
        DockEmptyHintLambda(
            settingsOpen, dockBars, drawerOpen, placement, dockPickerBarId, shortcutMenuId, dockShortcutTarget, widgets,
            recycleBin, undoRedo, canUndo, canRedo, editMode, selectedId,
        )(this)
        // Pinned widgets: fixed on the screen while the canvas pans.
        PinnedWidgetLayerBlock(
            ringState, launchingId, batchSelectedIds, selectedChildId, guides, selectedDockItem, selectedBarId, selectedId,
            propertyOpen, widgets, editMode, notifications, multiSelectMode, viewport, portalReturnViewport, portalActiveId,
            sys, scope, viewportAnimJob, context, autoHideIds, dockBars, autoHideAnim, eventEditTrigger, exitingWidgets,
            recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId,
            placement, searchOverlayId, settingsOpen, recycleOpen, drawerOpen, drawerProgress, drawerSettled,
            contactsPermLauncher, contactsOpen, contactsPanelEnabled, contactsAuthorized, contacts, contactsProgress,
            contactsSettled, repoOpen, volumePanelOpen, showAnimIds, undoRedo, canUndo, canRedo, view, draggingIds,
            density, settings, autoVis, settledVis, hidePickFor, folderClosing, folderAnimJob, folderAnim,
            dockShortcutTarget, shortcutMenuId,
        )(this)
        // Folders: the dock folder bubble and the canvas folder opened in place.
        FolderBubbleLayers(
            dockFolderOpenId, view, batchSelectedIds, dockBars, density, editMode, hidePickFor, sys, context,
            autoHideIds, widgets, autoHideAnim, guides, selectedId, selectedChildId, eventEditTrigger, propertyOpen,
            exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId,
            openFolderId, selectedBarId, selectedDockItem, placement, searchOverlayId, settingsOpen, recycleOpen, scope,
            drawerOpen, drawerProgress, drawerSettled, contactsPermLauncher, contactsOpen, contactsPanelEnabled,
            contactsAuthorized, contacts, contactsProgress, contactsSettled, viewport, viewportAnimJob, repoOpen,
            volumePanelOpen, showAnimIds, undoRedo, canUndo, canRedo, folderAnim, folderClosing, folderAnimJob,
        )(this)
        // Pet over the widgets (its small form, speech bubble and flights) and the widget it carries.
        with(PetOverLayers(petController, settings, viewport, settingsOpen, editMode, widgets)) { invoke() }
        // Pet voice: the mood arc while the pet is held, the voice sheet, the one-time notification ask.
        PetMoodArcOverlay(petController)
        if (voiceSheetOpen.value) PetVoiceDialog(petVoiceManager(), launchImagePicker, CloseVoiceSheet(voiceSheetOpen))
        petVoiceManager()?.let { if (it.notifAsk.value) PetVoiceAskNotifDialog(it) }
        // Volume panel, alignment guides, marquee, long-press ring.
        with(DecorOverlays(volumePanelOpen, viewport, ringState, guides, marquee)) { Content() }
        // Portals: the target pick bar in edit mode and the return label after a jump.
        PortalOverlaysContent(
            portalPickForId, widgets, viewport, context, dockBars, recycleBin, undoRedo, canUndo, canRedo, view,
            portalActiveId, portalReturnViewport, sys, scope, viewportAnimJob,
        )(this)
        // Hide-pick bar: picks the widgets a widget's event hides and shows.
        HidePickBar(
            hidePickFor, batchSelectedIds, multiSelectMode, scope, openFolderId, folderClosing, folderAnimJob, folderAnim,
            context, widgets, dockBars, view, viewport,
        )
        // Edit toolbar (settings, undo, redo, add, delete, multi-select, align, cancel, dock bar,
        // recycle bin, done) and the selected item's numeric move/resize/copy menu.
        EditModeToolbarLambda(
            editMode, guideStep, guideTargets, settingsOpen, multiSelectMode, alignMenuOpen, selectedId,
            selectedDockItem, selectedBarId, propertyOpen, batchSelectedIds, hidePickFor, selectedChildId, recycleOpen,
            canUndo, undoRedo, widgets, dockBars, recycleBin, scope, exitingWidgets, enteringId, launchingId, context,
            eventEditTrigger, shapeChildPickerFor, openFolderId, folderAnim, propertySessionSnapshot, canRedo,
            dockFolderAddFor, dockPickerBarId, folderAddTargetId, density, repoOpen, guides, widgetPinchDir,
            widgetPinchBaseW, widgetPinchBaseH, dropTargetId, placement, pasteSourceId, marquee, marqueeHits,
            barPropertyId, dockFolderOpenId, resizingId, dockLayoutActive, folderClosing, folderAnimJob,
        )(this)
        SelectionEditMenuLambda(
            settingsOpen, recycleOpen, selectedDockItem, dockBars, selectedChildId, widgets, selectedId, selectedBarId,
            editMode, propertyOpen, multiSelectMode, batchSelectedIds, alignMenuOpen, placement, pasteSourceId,
            openFolderId, marquee, repoOpen, drawerOpen, shortcutMenuId, dockShortcutTarget, gestureEditSlot,
            eventEditTrigger, dockPickerBarId, barPropertyId, shapeChildPickerFor, portalPickForId, portalActiveId,
            resizingId, dockLayoutActive, draggingIds, viewport, density, editMenuStepDp, recycleBin, undoRedo,
            canUndo, canRedo, view, context,
        )(this)
        AlignMenuPanel(
            selectedId, selectedChildId, batchSelectedIds, alignMenuOpen, editMode, widgets, dockBars, recycleBin,
            undoRedo, canUndo, canRedo, guides, eventEditTrigger, propertyOpen, exitingWidgets, widgetPinchDir,
            widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId, selectedBarId,
            selectedDockItem, placement, context, view, density, viewport,
        )(this)
        // Property panel: the selected widget's property sheet and event editor.
        PropertyPanelArea(
            propertyOpen, editingWidget, selectedDockWidgetItem, eventEditTrigger, launchImagePicker, shapeChildPickerFor,
            selectedId, selectedDockItem, selectedChildId, portalPickForId, 0, dockBars, apps, widgets, view, viewport,
            dockFolderOpenId, context, scope, folderAnim, recycleBin, undoRedo, canUndo, canRedo, guides, batchSelectedIds,
            exitingWidgets, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId,
            editMode, selectedBarId, placement, hidePickFor, multiSelectMode,
        )
        // Dock bar property sheet, opened by a long-press on a bar in edit mode.
        DockBarPropertyPanel(dockBars, barPropertyId, launchImagePicker, widgets, recycleBin, undoRedo, canUndo, canRedo)(this)
        // Add menu (to the desktop, a dock bar, a dock folder, a shape or a folder) and the app's
        // shortcut chooser, which also takes the drawer's "add to desktop".
        UnifiedAddMenuContent(
            dockPickerBarId, repoOpen, dockBars, dockFolderAddFor, shapeChildPickerFor, widgets, folderAddTargetId,
            lastAddTarget, pendingAppAdd, context, notificationAuthorized, permissionHint, placement, recycleBin, undoRedo,
            canUndo, canRedo, density, selectedDockItem, view, selectedId, selectedChildId, guides, batchSelectedIds,
            eventEditTrigger, propertyOpen, exitingWidgets, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH,
            enteringId, dropTargetId, openFolderId, editMode, selectedBarId, apps, launchImagePicker,
            launchContactPicker, scope, pendingAppWidgetTarget, pendingAppWidgetBind, appWidgetBindLauncher,
        )(this)
        with(
            AppAddChooserLambda(
                pendingAppAdd, context, notificationAuthorized, permissionHint, placement, widgets, dockBars, recycleBin,
                undoRedo, canUndo, canRedo, density, selectedDockItem, view, selectedId, selectedChildId, guides,
                batchSelectedIds, eventEditTrigger, propertyOpen, exitingWidgets, widgetPinchDir, widgetPinchBaseW,
                widgetPinchBaseH, enteringId, dropTargetId, openFolderId, editMode, selectedBarId,
            )
        ) { Content() }
        // Placement (a tap drops the added widget there), the paste preview and the widget shortcut menu.
        PlacementAndMenusContent(
            placement, viewport, context, density, view, scope, widgets, dockBars, recycleBin, undoRedo, canUndo,
            canRedo, guides, batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen,
            exitingWidgets, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId,
            editMode, selectedBarId, selectedDockItem, pasteSourceId, shortcutMenuId, folderAnim,
        )(this)
        // ── 任务栏应用菜单 ── A long-press on a taskbar icon opens it: close the task, or stop the app
        // from its system info page.
        taskbarIconMenu.value?.let { tm ->
            val taskbarApp = tm.app
            // The anchor rectangle positions the menu next to the taskbar icon. Only the dismiss
            // handler is remembered. The open and close handlers capture `tm` and are rebuilt on
            // every recomposition.
            val taskbarRect = tm.anchor
            TaskbarAppMenuOverlay(
                app = taskbarApp,
                anchor = taskbarRect,
                // Keyed on the state holder, so the handler stays the same while the menu target changes.
                onClose = remember(taskbarIconMenu) { ClearTaskbarIconMenuAction(taskbarIconMenu) },
                onCloseTask = CloseRunningAppAction(context, tm, taskbarIconMenu),
                onForceStop = OpenAppDetailsAction(context, tm, taskbarIconMenu),
            )
        }
        // Global search over its widget or dock item; the dock item's shortcut menu.
        SearchAndCellMenus(
            searchOverlayId, view, viewport, dockBars, widgets, density, apps, dockShortcutTarget, editMode,
            selectedId, selectedChildId, selectedDockItem, propertyOpen, eventEditTrigger, dockFolderOpenId,
        )
        // App drawer (recent apps first, as the recent-apps flow orders them) and contacts panel.
        DrawerAndContactsContent(
            recentApps.mapNotNull { pkg -> apps.value.find { it.packageName == pkg } }, drawerProgress, apps, scope,
            sys, drawerOpen, drawerSettled, context, pendingAppAdd, contactsPanelEnabled, contactsProgress, contacts,
            contactsAuthorized, contactsOpen, contactsSettled, contactsPermLauncher,
        )(this)
        // Recycle bin: restore, delete forever, clear.
        RecycleBinOverlay(recycleOpen, recycleBin, widgets, exitingWidgets, enteringId, scope, context)
        // Settings sheet.
        SettingsPanelBlock(
            settingsOpen, actions, guideStep, settings, notificationAuthorized, a11yEnabled, gestureEditSlot,
            overlayAuthorized, builtinWallpaper, skins, skinPreviews, xiaozhiBind, guideTargets, guideSheetPage,
            isDefaultHome, 0, 0, apps, iconPacks, dockBars, context, widgets, recycleBin, undoRedo, canUndo, canRedo,
            exportSkinLauncher, exportSkinFallbackName, scope, viewport, sys, viewportAnimJob,
        )(this)
        // Xiaozhi guide sheet and names dialog; misc sheets: the permission hint and the gesture action sheet.
        XiaozhiAndMiscSheets(xiaozhiGuide, xiaozhiNames, settings, actions, settingsOpen, petController, context, editMode, 0)(this)
        MiscSheetsContent(permissionHint, permissionHintLauncher, context, gestureEditSlot, settings, a11yEnabled, actions, 0, apps)(this)
        // First-run guide and the one-tap setup ask.
        GuideAndOneTapAskContent(
            guideStep, guideTargets, settingsOpen, oneTapAsk, guideSheetPage, viewport, view, widgets, notifications,
            scope, guideDoneAt, context, actions,
        )(this)
    }
    }
}

/*
 * Turns taps and gestures on the launcher canvas into state changes and system actions. The
 * functions take Compose state holders as parameters and write to them directly, so every caller
 * shares one set of screen state rather than a copy. performGestureBinding looks up the action
 * bound to a gesture and hands it to ActionExecutor, with performLauncherOp as the handler for
 * launcher-side op strings. autoHideShownWidgets runs after a tap and hides widgets that were
 * shown only for a while. boundGestureValue reads a two-finger binding from the settings.
 */

// Hides the auto-hide widgets again after a tap, unless the tap belongs to them or the
// tapped widget's own action is to hide widgets.
internal fun autoHideShownWidgets(
    autoHideIds: MutableState<Set<String>>,
    editMode: MutableState<Boolean>,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    autoHideAnim: MutableState<Boolean>,
    alignGuides: MutableState<List<AlignGuide>>,
    batchIds: MutableState<Set<String>>,
    dragTargetId: MutableState<String?>,
    resizeTargetId: MutableState<String?>,
    rotateTargetId: MutableState<String?>,
    gridSnap: MutableState<Boolean>,
    shownWidgets: MutableState<List<WidgetData>>,
    recycleEntries: MutableState<List<RecycleBinEntry>>,
    dockSlot: MutableState<Int>,
    dragX: MutableState<Float>,
    dragY: MutableState<Float>,
    hoverId: MutableState<String?>,
    dropTargetId: MutableState<String?>,
    anchorId: MutableState<String?>,
    pendingId: MutableState<String?>,
    pendingDockId: MutableState<String?>,
    placement: MutableState<PlacementPayload?>,
    except: String?,
    gesture: String = WidgetTrigger.TAP,
) {
    // Nothing is pending when the set is empty, and edit mode keeps widgets visible so they can be
    // changed.
    if (autoHideIds.value.isEmpty() || editMode.value) return
    // A tap on one of the shown widgets must leave them visible; otherwise the user could not use
    // them.
    val tappedSpecial = tappedBelongsToAutoHide(autoHideIds, widgets, except)
    if (tappedSpecial) return
    // A null id means the tap hit no widget, so the short-circuit skips the action lookup and the
    // widgets are hidden.
    val keepHidden = except != null && run {
        // Canvas widgets are searched first.
        val tappedWidget = widgets.value.find { it.id == except }
        // The Elvis operator also moves to the dock search when a canvas widget matches but has no
        // action for this gesture, so a dock widget with the same id can still supply the action.
        val action = tappedWidget?.events?.actionFor(gesture)
            ?: dockBars.value.asSequence()
                .flatMap { it.items.asSequence() }
                .find { it.id == except }
                ?.events?.actionFor(gesture)
        // A missing action gives null, which is not equal to the string, so the result is false.
        action?.kind == "HIDE_WIDGETS"
    }
    // If the tapped widget's own action hides widgets, that action does the work, and hiding here
    // as well would repeat it.
    if (keepHidden) return
    // The hide goes through runEdit with the full set of editing state. The lambda passes the
    // pending ids, true, and the current animation flag to setTargetsHidden.
    runEdit(
        widgets, dockBars, alignGuides, batchIds, dragTargetId, resizeTargetId, rotateTargetId, gridSnap,
        shownWidgets, recycleEntries, dockSlot, dragX, dragY, hoverId, dropTargetId, anchorId, editMode,
        pendingId, pendingDockId, placement,
    ) { setTargetsHidden(autoHideIds.value, true, autoHideAnim.value) }
    // Clearing the set after hiding means the next tap returns early at the first check.
    autoHideIds.value = emptySet()
}

/**
 * Handles one launcher op string by writing to the given state or calling SystemOps, drawer,
 * contacts or viewport helpers.
 */
internal fun performLauncherOp(
    settingsOpen: MutableState<Boolean>,
    recycleOpen: MutableState<Boolean>,
    ops: SystemOps,
    scope: CoroutineScope,
    drawerOpen: MutableState<Boolean>,
    drawerProgress: Animatable<Float, AnimationVector1D>,
    drawerSettled: MutableState<Boolean>,
    context: Context,
    contactsPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    contactsOpen: MutableState<Boolean>,
    contactsPanelEnabled: MutableState<Boolean>,
    contactsAuthorized: MutableState<Boolean>,
    contacts: MutableState<List<ContactInfo>>,
    contactsProgress: Animatable<Float, AnimationVector1D>,
    contactsSettled: MutableState<Boolean>,
    viewport: MutableState<ViewportState>,
    viewportAnimJob: MutableState<Job?>,
    editMode: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    selectedDockItem: MutableState<String?>,
    batchSelectedIds: MutableState<Set<String>>,
    propertyOpen: MutableState<Boolean>,
    repoOpen: MutableState<Boolean>,
    volumePanelOpen: MutableState<Boolean>,
    op: String,
) {
    // The when has no else branch, so an unknown op string does nothing.
    when (op) {
        "WIFI_TOGGLE" -> ops.toggleWifi()
        "BLUETOOTH_TOGGLE" -> ops.toggleBluetooth()
        "MOBILE_DATA_TOGGLE" -> ops.toggleMobileData()
        "HOTSPOT_TOGGLE" -> ops.toggleHotspot()
        "DND_TOGGLE" -> ops.toggleDndMode()
        "AIRPLANE_TOGGLE" -> ops.toggleAirplane()
        "CLEAR_MEMORY" -> ops.clearMemoryNow()
        "ROTATE_TOGGLE" -> ops.toggleRotate()
        "AUTO_BRIGHTNESS_TOGGLE" -> ops.toggleAutoBrightness()
        "OPEN_CONTACTS" -> openContacts(
            ops,
            context,
            contactsPermLauncher,
            scope,
            contactsOpen,
            contactsPanelEnabled,
            contactsAuthorized,
            contacts,
            contactsProgress,
            contactsSettled,
        )
        "OPEN_RECYCLE" -> recycleOpen.value = true
        "OPEN_DRAWER" -> openDrawer(ops, scope, drawerOpen, drawerProgress, drawerSettled)
        "GO_HOME" -> goHome(viewport, ops, scope, viewportAnimJob)
        "OPEN_SETTINGS" -> if (!settingsOpen.value) settingsOpen.value = true
        "OPEN_REPO" -> repoOpen.value = true
        "VOLUME_PANEL" -> volumePanelOpen.value = true
        "TOGGLE_EDIT" -> {
            // Flips edit mode. The cleanup below runs only when this flip leaves edit mode.
            editMode.value = !editMode.value
            // On leaving edit mode, the single selection, dock selection, batch selection and
            // property panel are all reset, so no selection carries over into normal use.
            if (!editMode.value) {
                selectedId.value = null
                selectedDockItem.value = null
                batchSelectedIds.value = emptySet()
                propertyOpen.value = false
            }
        }
    }
}

/**
 * Returns false when the gesture has no bound action. Otherwise it returns whatever
 * ActionExecutor.execute reports.
 */
internal fun performGestureBinding(
    context: Context,
    settingsOpen: MutableState<Boolean>,
    recycleOpen: MutableState<Boolean>,
    ops: SystemOps,
    scope: CoroutineScope,
    drawerOpen: MutableState<Boolean>,
    drawerProgress: Animatable<Float, AnimationVector1D>,
    drawerSettled: MutableState<Boolean>,
    contactsPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    contactsOpen: MutableState<Boolean>,
    contactsPanelEnabled: MutableState<Boolean>,
    contactsAuthorized: MutableState<Boolean>,
    contacts: MutableState<List<ContactInfo>>,
    contactsProgress: Animatable<Float, AnimationVector1D>,
    contactsSettled: MutableState<Boolean>,
    viewport: MutableState<ViewportState>,
    viewportAnimJob: MutableState<Job?>,
    editMode: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    selectedDockItem: MutableState<String?>,
    batchSelectedIds: MutableState<Set<String>>,
    propertyOpen: MutableState<Boolean>,
    repoOpen: MutableState<Boolean>,
    volumePanelOpen: MutableState<Boolean>,
    gesture: String,
): Boolean {
    // GestureBinding.toAction giving null means nothing is bound, so the function stops before
    // ActionExecutor is reached.
    val action = GestureBinding.toAction(gesture) ?: return false
    // The lambda passes every state holder through unchanged, so any op string that ActionExecutor
    // sends back is handled by performLauncherOp.
    return ActionExecutor.execute(context, action) { op: String ->
        performLauncherOp(
            settingsOpen = settingsOpen,
            recycleOpen = recycleOpen,
            ops = ops,
            scope = scope,
            drawerOpen = drawerOpen,
            drawerProgress = drawerProgress,
            drawerSettled = drawerSettled,
            context = context,
            contactsPermLauncher = contactsPermLauncher,
            contactsOpen = contactsOpen,
            contactsPanelEnabled = contactsPanelEnabled,
            contactsAuthorized = contactsAuthorized,
            contacts = contacts,
            contactsProgress = contactsProgress,
            contactsSettled = contactsSettled,
            viewport = viewport,
            viewportAnimJob = viewportAnimJob,
            editMode = editMode,
            selectedId = selectedId,
            selectedDockItem = selectedDockItem,
            batchSelectedIds = batchSelectedIds,
            propertyOpen = propertyOpen,
            repoOpen = repoOpen,
            volumePanelOpen = volumePanelOpen,
            op = op,
        )
    }
}

/**
 * Returns the stored binding for a two-finger swipe, or null when none applies.
 */
fun boundGestureValue(settings: State<LauncherSettings>, index: Int, up: Boolean): String? {
    // Any index above 2 gives null without reading the settings.
    if (index > 2) return null
    // The key depends only on the direction. For example, index 0 or index 2 with up set both read
    // "two_up".
    val key = if (up) "two_up" else "two_down"
    // A key absent from the bindings map gives null.
    val value = settings.value.gestureBindings[key] ?: return null
    // A stored value counts only if GestureBinding.isBound accepts it; otherwise takeIf turns it
    // into null.
    return value.takeIf { GestureBinding.isBound(it) }
}

/**
 * Returns the current list held by the state, without copying it.
 */
internal fun iconPacksOf(state: MutableState<List<IconPackInfo>>) = state.value

// Reads and writes of the states that dispatchBack steps through.
private fun isFolderClosing(state: MutableState<Boolean>): Boolean = state.value
private fun setFolderClosing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun folderAnimJob(state: MutableState<Job?>): Job? = state.value
private fun setFolderAnimJob(state: MutableState<Job?>, value: Job?) { state.value = value }
private fun portalOf(state: MutableState<ViewportState?>): ViewportState? = state.value
private fun setPortal(state: MutableState<ViewportState?>, value: ViewportState?) { state.value = value }
private fun setPortalFolderId(state: MutableState<String?>, value: String?) { state.value = value }
private fun setContactsSettled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readAutoHideIds(state: MutableState<Set<String>>): Set<String> = state.value
private fun selectModeOf(state: MutableState<Boolean>): Boolean = state.value
private fun setSelectMode(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun selectedWidgetIdOf(state: MutableState<String?>): String? = state.value
internal fun setSelectedWidgetId(state: MutableState<String?>, value: String?) { state.value = value }
private fun selectedDockIdOf(state: MutableState<String?>): String? = state.value
private fun setSelectedDockId(state: MutableState<String?>, value: String?) { state.value = value }
private fun selectedWidgetOf(state: MutableState<WidgetData?>): WidgetData? = state.value
private fun setSelectedWidget(state: MutableState<WidgetData?>, value: WidgetData?) { state.value = value }
private fun selectedFolderIdOf(state: MutableState<String?>): String? = state.value
private fun setSelectedFolderId(state: MutableState<String?>, value: String?) { state.value = value }
private fun taskbarMenuTargetOf(state: MutableState<TaskbarIconMenuTarget?>): TaskbarIconMenuTarget? = state.value
private fun setTaskbarMenuTarget(state: MutableState<TaskbarIconMenuTarget?>, value: TaskbarIconMenuTarget?) { state.value = value }
private fun selectedPortalIdOf(state: MutableState<String?>): String? = state.value
private fun setSelectedPortalId(state: MutableState<String?>, value: String?) { state.value = value }
private fun portalIdOf(state: MutableState<String?>): String? = state.value
private fun setPortalId(state: MutableState<String?>, value: String?) { state.value = value }
private fun openFolderIdOf(state: MutableState<String?>): String? = state.value
private fun setOpenFolderId(state: MutableState<String?>, value: String?) { state.value = value }
private fun noteTextOf(state: MutableState<String?>): String? = state.value
private fun setNoteText(state: MutableState<String?>, value: String?) { state.value = value }
private fun dialogTextOf(state: MutableState<String?>): String? = state.value
private fun renameTargetOf(state: MutableState<String?>): String? = state.value
private fun setRenameTarget(state: MutableState<String?>, value: String?) { state.value = value }
private fun pendingPairOf(state: MutableState<Pair<String, String>?>): Pair<String, String>? = state.value
private fun setPendingPair(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) { state.value = value }
private fun searchQueryOf(state: MutableState<String?>): String? = state.value
private fun colorPickerIdOf(state: MutableState<String?>): String? = state.value
private fun setColorPickerId(state: MutableState<String?>, value: String?) { state.value = value }
private fun iconPickerIdOf(state: MutableState<String?>): String? = state.value
private fun setIconPickerId(state: MutableState<String?>, value: String?) { state.value = value }
private fun contextTargetOf(state: MutableState<String?>): String? = state.value
private fun setContextTarget(state: MutableState<String?>, value: String?) { state.value = value }
private fun placementPayloadOf(state: MutableState<PlacementPayload?>): PlacementPayload? = state.value
private fun setPlacementPayload(state: MutableState<PlacementPayload?>, value: PlacementPayload?) { state.value = value }
private fun customizingOf(state: MutableState<Boolean>): Boolean = state.value
private fun setCustomizing(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun panelOpenOf(state: MutableState<Boolean>): Boolean = state.value
private fun setPanelOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun contactsOpenOf(state: MutableState<Boolean>): Boolean = state.value
private fun setContactsOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun drawerOpenOf(state: MutableState<Boolean>): Boolean = state.value
private fun setDrawerOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun editingOf(state: MutableState<Boolean>): Boolean = state.value
private fun setEditing(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// ---- 返回键统一处理 ----
private fun dispatchBack(
    sheetOpenState: MutableState<Boolean>,
    popupOpenState: MutableState<Boolean>,
    selectModeState: MutableState<Boolean>,
    selectedWidgetIdState: MutableState<String?>,
    selectedDockIdState: MutableState<String?>,
    selectedWidgetState: MutableState<WidgetData?>,
    selectedFolderIdState: MutableState<String?>,
    taskbarMenuTargetState: MutableState<TaskbarIconMenuTarget?>,
    selectedPortalIdState: MutableState<String?>,
    portalIdState: MutableState<String?>,
    portalViewportState: MutableState<ViewportState>,
    viewportState: MutableState<ViewportState?>,
    sysOps: SystemOps,
    scope: CoroutineScope,
    gridFlyJobState: MutableState<Job?>,
    openFolderIdState: MutableState<String?>,
    folderOpenState: MutableState<Boolean>,
    folderJobState: MutableState<Job?>,
    folderSpreadState: Animatable<Float, AnimationVector1D>,
    noteTextState: MutableState<String?>,
    dialogTextState: MutableState<String?>,
    renameTargetState: MutableState<String?>,
    pendingPairState: MutableState<Pair<String, String>?>,
    searchQueryState: MutableState<String?>,
    colorPickerIdState: MutableState<String?>,
    iconPickerIdState: MutableState<String?>,
    contextTargetState: MutableState<String?>,
    placementPayloadState: MutableState<PlacementPayload?>,
    customizingState: MutableState<Boolean>,
    panelOpenState: MutableState<Boolean>,
    contactsOpenState: MutableState<Boolean>,
    contactsAnimTopState: Animatable<Float, AnimationVector1D>,
    contactsBornVisibleState: MutableState<Boolean>,
    drawerOpenState: MutableState<Boolean>,
    drawerAnimTopState: Animatable<Float, AnimationVector1D>,
    drawerBornVisibleState: MutableState<Boolean>,
    editingState: MutableState<Boolean>,
    editPendingIdState: MutableState<String?>,
    editPendingNameState: MutableState<String?>,
    editDraftNameState: MutableState<String?>,
    editDraftValueState: MutableState<String?>,
    editSelectedIdsState: MutableState<Set<String>>,
    editDirtyState: MutableState<Boolean>,
    editPendingRearrangeState: MutableState<Pair<String, String>?>,
    editMovingState: MutableState<Boolean>,
    marqueeRectState: MutableState<MarqueeRect?>,
    marqueeBaseIdsState: MutableState<Set<String>>,
    editHoverIdState: MutableState<String?>,
    alignGuidesState: MutableState<List<AlignGuide>>,
    editFocusedIdState: MutableState<String?>,
    editSnapEnabledState: MutableState<Boolean>
) {
    // 按固定优先级逐层关闭：每次只关闭一层。
    when {
        // The when stops at the first true branch, so the order here is the closing priority.
        // Selection and menus close before sheets, portals and folders; edit mode closes last. If
        // nothing is open, the press does nothing.
        selectModeOf(selectModeState) -> setSelectMode(selectModeState, false)
        selectedWidgetIdOf(selectedWidgetIdState) != null -> setSelectedWidgetId(selectedWidgetIdState, null)
        selectedDockIdOf(selectedDockIdState) != null -> setSelectedDockId(selectedDockIdState, null)
        selectedWidgetOf(selectedWidgetState) != null -> setSelectedWidget(selectedWidgetState, null)
        selectedFolderIdOf(selectedFolderIdState) != null -> setSelectedFolderId(selectedFolderIdState, null)
        taskbarMenuTargetOf(taskbarMenuTargetState) != null -> setTaskbarMenuTarget(taskbarMenuTargetState, null)
        sheetOpenState.value -> sheetOpenState.value = false
        selectedPortalIdOf(selectedPortalIdState) != null -> setSelectedPortalId(selectedPortalIdState, null)
        // Closing a portal also receives the main viewport, the grid fly job and the scope, so it
        // can move the view back.
        portalIdOf(portalIdState) != null -> closePortal(
            portalViewportState, viewportState, portalIdState, sysOps, scope, gridFlyJobState
        )
        // Closing a folder uses the folder animation state and job, so its spread animation runs
        // through closeFolder rather than just clearing the id.
        openFolderIdOf(openFolderIdState) != null -> closeFolder(
            scope, openFolderIdState, folderOpenState, folderJobState, folderSpreadState
        )
        noteTextOf(noteTextState) != null -> setNoteText(noteTextState, null)
        dialogTextOf(dialogTextState) != null -> setDialogText(dialogTextState, null)
        renameTargetOf(renameTargetState) != null -> setRenameTarget(renameTargetState, null)
        pendingPairOf(pendingPairState) != null -> setPendingPair(pendingPairState, null)
        searchQueryOf(searchQueryState) != null -> setSearchQuery(searchQueryState, null)
        colorPickerIdOf(colorPickerIdState) != null -> setColorPickerId(colorPickerIdState, null)
        iconPickerIdOf(iconPickerIdState) != null -> setIconPickerId(iconPickerIdState, null)
        contextTargetOf(contextTargetState) != null -> setContextTarget(contextTargetState, null)
        placementPayloadOf(placementPayloadState) != null -> setPlacementPayload(placementPayloadState, null)
        // Leaving customizing also clears the note text in the same press, so no separate press is
        // needed to dismiss it.
        customizingOf(customizingState) -> {
            setCustomizing(customizingState, false)
            setNoteText(noteTextState, null)
        }
        panelOpenOf(panelOpenState) -> setPanelOpen(panelOpenState, false)
        popupOpenState.value -> popupOpenState.value = false
        // Contacts and the drawer close through helpers that take their animated top position and
        // the scope, not by clearing a flag directly.
        contactsOpenOf(contactsOpenState) -> closeContacts(
            scope, contactsAnimTopState, sysOps, contactsOpenState, contactsBornVisibleState
        )
        drawerOpenOf(drawerOpenState) -> closeDrawer(
            scope, drawerAnimTopState, sysOps, drawerOpenState, drawerBornVisibleState
        )
        // Edit mode is the last layer. exitEditMode receives the edit, marquee, picker and folder
        // states together, so every edit-related state is reset in this one press.
        editingOf(editingState) -> exitEditMode(
            editingState, editPendingIdState, editPendingNameState, editDraftNameState, editDraftValueState,
            editSelectedIdsState, editDirtyState, editPendingRearrangeState, contextTargetState, editMovingState,
            marqueeRectState, marqueeBaseIdsState, editHoverIdState, alignGuidesState, customizingState,
            noteTextState, searchQueryState, colorPickerIdState, iconPickerIdState, pendingPairState,
            renameTargetState, editFocusedIdState, editSnapEnabledState, scope, openFolderIdState,
            folderOpenState, folderJobState, folderSpreadState
        )
    }
}

/**
 * setJob is private here and is not called by any function shown.
 */
private fun setJob(state: MutableState<Job?>, value: Job?) { state.value = value }

/**
 * These setters assign a new value to the MutableState, so Compose readers of that state
 * recompose. They store the list reference they receive without copying it.
 */
internal fun widgetsOf(state: MutableState<List<WidgetData>>): List<WidgetData> = state.value

internal fun setWidgets(state: MutableState<List<WidgetData>>, value: List<WidgetData>) { state.value = value }

internal fun dockBarsOf(state: MutableState<List<DockBarData>>): List<DockBarData> = state.value

internal fun setDockBars(state: MutableState<List<DockBarData>>, value: List<DockBarData>) { state.value = value }

internal fun setApps(state: MutableState<List<AppInfo>>, value: List<AppInfo>) { state.value = value }

internal fun setTitleText(state: MutableState<String?>, value: String?) { state.value = value }

internal fun setHintText(state: MutableState<String?>, value: String?) { state.value = value }

private fun setDialogText(state: MutableState<String?>, value: String?) { state.value = value }

internal fun setSearchQuery(state: MutableState<String?>, value: String?) { state.value = value }

internal fun appsOf(state: MutableState<List<AppInfo>>): List<AppInfo> = state.value

internal fun closeFolder(
    scope: CoroutineScope,
    openFolderId: MutableState<String?>,
    folderClosing: MutableState<Boolean>,
    folderJob: MutableState<Job?>,
    folderAnim: Animatable<Float, AnimationVector1D>,
) {
    val id = openFolderIdOf(openFolderId) ?: return
    // A second close while one is running is ignored, keeping the running job and flag intact.
    if (isFolderClosing(folderClosing)) return
    setFolderClosing(folderClosing, true)
    folderAnimJob(folderJob)?.cancel()
    setFolderAnimJob(folderJob, scope.launch {
        folderAnim.animateTo(0f, tween(240, easing = emphasizedEasing))
        setFolderClosing(folderClosing, false)
        // The open id is cleared only if it still names the folder this close started with.
        if (openFolderIdOf(openFolderId) == id) setOpenFolderId(openFolderId, null)
    })
}

internal fun openFolder(
    scope: CoroutineScope,
    folderClosing: MutableState<Boolean>,
    widgets: MutableState<List<WidgetData>>,
    folderJob: MutableState<Job?>,
    folderAnim: Animatable<Float, AnimationVector1D>,
    viewport: MutableState<ViewportState>,
    openFolderId: MutableState<String?>,
    viewportJob: MutableState<Job?>,
    id: String,
) {
    // An open requested during a close animation is ignored rather than interrupting it.
    if (isFolderClosing(folderClosing)) return
    val folder = widgetsOf(widgets).firstOrNull { it.id == id } ?: return
    folderAnimJob(folderJob)?.cancel()
    setFolderAnimJob(folderJob, scope.launch {
        // Progress is reset to 0 so the open always animates from fully closed, even if an earlier
        // animation stopped partway.
        folderAnim.snapTo(0f)
        setOpenFolderId(openFolderId, id)
        // The viewport aims at the folder's centre, e.g. x = 100 and width = 80 give targetX =
        // 140.
        val targetX = folder.x + folder.width / 2f
        val targetY = folder.y + folder.height / 2f
        val start = viewport.value
        viewportJob.value?.cancel()
        // coroutineScope suspends until everything started inside it completes, so the folder only
        // expands after the viewport centering finishes.
        coroutineScope {
            animateFolderOpen(start, targetX, viewport, targetY)
        }
        folderAnim.animateTo(1f, tween(300, easing = emphasizedEasing))
    })
}

internal fun closePortal(
    viewport: MutableState<ViewportState>,
    portal: MutableState<ViewportState?>,
    portalFolderId: MutableState<String?>,
    ops: SystemOps,
    scope: CoroutineScope,
    viewportJob: MutableState<Job?>,
) {
    val target = portalOf(portal)
    // Without a stored portal, only the folder id is cleared and no animation runs.
    if (target == null) {
        setPortalFolderId(portalFolderId, null)
        return
    }
    // Portal state is cleared before the animation starts, so the portal reads as closed while the
    // viewport is still moving back from start to target.
    setPortal(portal, null)
    setPortalFolderId(portalFolderId, null)
    val start = viewport.value
    val spec = tween<Float>(550, easing = emphasizedEasing)
    animateViewport(ops, scope, viewportJob) {
        coroutineScope { closePortalAnimation(start, target, spec, viewport) }
    }
}

/** Leaves edit mode, clears every transient edit state and closes the open folder. */
internal fun exitEditMode(
    editing: MutableState<Boolean>,
    selectedId: MutableState<String?>,
    hoverId: MutableState<String?>,
    snapTargetId: MutableState<String?>,
    dragId: MutableState<String?>,
    selectedIds: MutableState<Set<String>>,
    menuOpen: MutableState<Boolean>,
    swapPair: MutableState<Pair<String, String>?>,
    editTarget: MutableState<String?>,
    toolbarOpen: MutableState<Boolean>,
    marquee: MutableState<MarqueeRect?>,
    marqueeSelection: MutableState<Set<String>>,
    dropTargetId: MutableState<String?>,
    alignGuides: MutableState<List<AlignGuide>>,
    deleteArmed: MutableState<Boolean>,
    groupId: MutableState<String?>,
    resizeId: MutableState<String?>,
    previewId: MutableState<String?>,
    targetId: MutableState<String?>,
    swapPreview: MutableState<Pair<String, String>?>,
    highlightId: MutableState<String?>,
    focusedId: MutableState<String?>,
    dragActive: MutableState<Boolean>,
    scope: CoroutineScope,
    folderId: MutableState<String?>,
    folderOpen: MutableState<Boolean>,
    folderJob: MutableState<Job?>,
    folderProgress: Animatable<Float, AnimationVector1D>,
) {
    // Every transient flag is cleared in one pass, so no selection, drag, marquee, guide or
    // preview carries over into normal mode. The folder close is started last.
    editing.value = false
    selectedId.value = null
    hoverId.value = null
    snapTargetId.value = null
    dragId.value = null
    selectedIds.value = emptySet()
    menuOpen.value = false
    swapPair.value = null
    editTarget.value = null
    toolbarOpen.value = false
    marquee.value = null
    marqueeSelection.value = emptySet()
    dropTargetId.value = null
    alignGuides.value = emptyList()
    deleteArmed.value = false
    groupId.value = null
    resizeId.value = null
    previewId.value = null
    targetId.value = null
    swapPreview.value = null
    highlightId.value = null
    focusedId.value = null
    dragActive.value = false
    closeFolder(scope, folderId, folderOpen, folderJob, folderProgress)
}

private fun openDrawer(
    ops: SystemOps,
    scope: CoroutineScope,
    openState: MutableState<Boolean>,
    progress: Animatable<Float, AnimationVector1D>,
    settledState: MutableState<Boolean>,
) {
    // A call while the drawer is already open is ignored, so the animation never restarts
    // mid-flight.
    if (openState.value) return
    openState.value = true
    // The maximum refresh rate is held for as long as the drawer is open; only closeDrawer sets it
    // back to AUTO.
    ops.setWindowRefreshRate(RefreshRatePolicy.LOCK_MAX)
    scope.launch {
        // Progress restarts from zero on each open. If the tween is cancelled, settledState stays
        // false, because the next line is never reached.
        progress.snapTo(0f)
        progress.animateTo(1f, tween(320, easing = emphasizedEasing))
        settledState.value = true
    }
}

internal fun closeDrawer(
    scope: CoroutineScope,
    progress: Animatable<Float, AnimationVector1D>,
    ops: SystemOps,
    openState: MutableState<Boolean>,
    settledState: MutableState<Boolean>,
) {
    // openState stays true through the 260 ms close, so openDrawer ignores calls until the flags
    // clear. The refresh rate is released after that.
    scope.launch {
        progress.animateTo(0f, tween(260, easing = emphasizedEasing))
        openState.value = false
        settledState.value = false
        ops.setWindowRefreshRate(RefreshRatePolicy.AUTO)
    }
}

private fun openContacts(
    ops: SystemOps,
    context: Context,
    contactsLauncher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    openState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    permissionState: MutableState<Boolean>,
    contactsState: MutableState<List<ContactInfo>>,
    progress: Animatable<Float, AnimationVector1D>,
    settledState: MutableState<Boolean>,
) {
    if (openState.value) return
    openState.value = true
    // Loading is marked before the permission check, so the panel opens in a loading state
    // whichever branch follows.
    loadingState.value = true
    ops.setWindowRefreshRate(RefreshRatePolicy.LOCK_MAX)

    val hasPermission = ContactListProvider.hasReadPermission(context)
    permissionState.value = hasPermission

    if (permissionState.value) {
        // Contacts load while the list is still empty; a loaded list is reused.
        if (contactsState.value.isEmpty()) {
            loadContactsAsync(scope, context, contactsState, loadingState)
        }
    } else {
        // Without permission, only the system request is started. The outcome goes to
        // contactsLauncher's callback, and loadingState is left true here.
        contactsLauncher.launch(Manifest.permission.READ_CONTACTS)
    }

    // The panel animates open alongside the load or permission prompt rather than waiting for
    // either.
    scope.launch {
        progress.snapTo(0f)
        progress.animateTo(1f, tween(320, easing = emphasizedEasing))
        settledState.value = true
    }
}

internal fun closeContacts(
    scope: CoroutineScope,
    contactsProgress: Animatable<Float, AnimationVector1D>,
    sys: SystemOps,
    contactsOpen: MutableState<Boolean>,
    contactsSettled: MutableState<Boolean>
) {
    scope.launch {
        // The open and settled flags are reset only after the 260 ms animation reaches 0, so the
        // panel stays marked open while it slides closed.
        contactsProgress.animateTo(0f, tween(260, easing = emphasizedEasing))
        setContactsOpen(contactsOpen, false)
        setContactsSettled(contactsSettled, false)
        // The refresh rate goes back to AUTO only once the close has finished.
        sys.setWindowRefreshRate(RefreshRatePolicy.AUTO)
    }
}

private fun tappedBelongsToAutoHide(
    autoHideIds: MutableState<Set<String>>,
    widgets: MutableState<List<WidgetData>>,
    id: String?
): Boolean {
    if (id == null) return false
    // An exact id match or a direct child of an auto-hidden widget counts immediately.
    if (readAutoHideIds(autoHideIds).contains(id)) return true
    if (readWidgets(widgets).any { parent ->
        readAutoHideIds(autoHideIds).contains(parent.id) && parent.children.any { it.id == id }
    }) return true
    // Walk up the parent shape chain looking for an auto-hidden ancestor.
    var current = readWidgets(widgets).firstOrNull { it.id == id } ?: return false
    // Each step follows parentShapeId among top-level widgets, and the walk returns false when a
    // parent id isn't found.
    while (current.parentShapeId != null) {
        if (readAutoHideIds(autoHideIds).contains(current.parentShapeId)) return true
        current = readWidgets(widgets).firstOrNull { it.id == current.parentShapeId } ?: return false
    }
    return false
}

/**
 * Returns (width, height) in pixels. The main axis holds the items in a row, and the cross axis is
 * one item deep. Padding is added on both sides of each axis.
 */
fun barAutoSize(density: Density, data: DockBarData): Pair<Float, Float> {
    with(density) {
        val itemPx = data.itemSize.coerceIn(28f, 96f).dp.toPx()
        val spacingPx = DOCK_ITEM_SPACING.toPx()
        val padPx = DOCK_BAR_PADDING.toPx()
        val count = data.items.size
        // Gaps number count − 1, floored at zero, so an empty bar is just its padding.
        val main = count * itemPx + (count - 1).coerceAtLeast(0) * spacingPx + padPx * 2
        val cross = itemPx + padPx * 2
        return if (data.horizontal) main to cross else cross to main
    }
}

/**
 * Any exception, or a missing RoleManager, yields false rather than failing.
 */
fun isDefaultHome(context: Context): Boolean = runCatching {
    // From Q onward the home role is queried. Older versions compare the "home_app" secure setting
    // to this package's name.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_HOME) ?: false
    } else {
        Settings.Secure.getString(context.contentResolver, "home_app") == context.packageName
    }
}.getOrDefault(false)

/** 打开默认桌面设置，失败时退到本应用详情页。 */
fun openDefaultHomeSettings(context: Context) {
    runCatching {
        // If the home settings screen cannot open, falls back to this app's own details page, then
        // to a toast.
        context.startActivity(Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure {
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure {
            Toast.makeText(context, "无法打开默认桌面设置", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * Applies transform only to the matching item in the matching bar and pushes no undo entry. If no
 * ids match, the same contents are written back.
 */
internal fun updateDockItem(
    dockBars: MutableState<List<DockBarData>>,
    dockId: String,
    itemId: String,
    transform: (WidgetData) -> WidgetData
) {
    dockBars.value = dockBars.value.map { dock ->
        if (dock.id != dockId) dock
        else dock.copy(items = dock.items.map { item ->
            if (item.id == itemId) transform(item) else item
        })
    }
}

/**
 * Pushes no undo entry. If the dock id is unknown, nothing is rescued and no bar changes.
 */
internal fun deleteDockItem(
    dockBars: MutableState<List<DockBarData>>,
    selectedDockItemId: MutableState<String?>,
    dockEditing: MutableState<Boolean>,
    dockEditTarget: MutableState<String?>,
    editingDockItemId: MutableState<String?>,
    dockId: String,
    itemId: String
) {
    val dock = dockBars.value.find { it.id == dockId }
    // Children of a deleted folder stay in the dock.
    val rescuedChildren = dock?.items?.find { it.id == itemId && it.type == WidgetType.FOLDER }?.children.orEmpty()
    dockBars.value = dockBars.value.mapNotNull { bar ->
        if (bar.id != dockId) return@mapNotNull bar
        val remaining = bar.items.filterNot { it.id == itemId } + rescuedChildren
        // A bar left with no items is dropped from dockBars by mapNotNull.
        bar.copy(items = remaining).takeIf { it.items.isNotEmpty() }
    }
    // Selection and dock edit mode are cleared only when the deleted item was the selected one.
    if (selectedDockItemId.value == itemId) {
        selectedDockItemId.value = null
        dockEditing.value = false
        dockEditTarget.value = null
    }
    if (editingDockItemId.value == itemId) {
        editingDockItemId.value = null
    }
}

internal fun addDockBar(
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoStack: UndoRedoStack,
    undoEnabled: MutableState<Boolean>,
    redoEnabled: MutableState<Boolean>,
    dockVisible: MutableState<Boolean>,
    selectedWidgetId: MutableState<String?>,
    selectedDockBarId: MutableState<String?>
) {
    // The position is stored as ratios of the screen, here 5% across and 85% down.
    val bar = DockBarData(
        xRatio = 0.05f,
        yRatio = 0.85f
    )
    pushUndoBefore(undoStack, undoEnabled, redoEnabled, captureLayoutState(widgets, dockBars, recycleBin))
    dockBars.value = dockBars.value + bar
    // A new bar forces the dock to show, and selection moves from widgets to the new bar.
    if (!dockVisible.value) dockVisible.value = true
    selectedWidgetId.value = null
    selectedDockBarId.value = bar.id
}

// ══════════════════════════════════════════════════════════════════════════════
// Auto-packed shapes and the recycle bin
// ══════════════════════════════════════════════════════════════════════════════

/*
 * Keeps auto-packed shape groups in position and manages the recycle bin, working only through the
 * Compose MutableState holders passed in. A SHAPE with a packDir and a non-empty packMembers list
 * lays its members out with packShapeOffsets, anchored by packAnchorEdge against the canvas width.
 * repackAutoShapes rewrites positions for every such packer, while reconcileAutoPack writes only
 * when a visible member has drifted. The recycle-bin functions update state first, persist the
 * resulting list, and then release AppWidget ids and delete image files.
 */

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
            members = members.filter { childVisibleIn(notifications, it, visibility) }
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
                .filter { childVisibleIn(notifications, it, visibility) }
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

private fun recycleBinOf(state: MutableState<List<RecycleBinEntry>>): List<RecycleBinEntry> = state.value
private fun setRecycleBin(state: MutableState<List<RecycleBinEntry>>, value: List<RecycleBinEntry>) { state.value = value }
private fun recycledWidgetsOf(state: MutableState<List<WidgetData>>): List<WidgetData> = state.value
private fun setRecycledWidgets(state: MutableState<List<WidgetData>>, value: List<WidgetData>) { state.value = value }

// Reads and writes of the search overlay's and the shortcut menus' states.
internal fun setSearchOverlayId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setShortcutMenuId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setDockShortcutTarget(state: MutableState<WidgetData?>, value: WidgetData?) { state.value = value }
internal fun isEditMode(state: MutableState<Boolean>): Boolean = state.value

/** 从回收站恢复组件: 放回画布, 选中它, 并从回收站移除该条目. */
internal fun restoreRecycleEntry(
    widgetsState: MutableState<List<WidgetData>>,
    recycledState: MutableState<List<WidgetData>>,
    selectedIdState: MutableState<String?>,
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

/*
 * Routes newly placed items to their target and runs the folder and portal animations of the
 * launcher canvas, with every piece of Compose state passed in as a parameter instead of being
 * held here. commitAddTarget picks a path from the AddTarget: desktop (or none) only parks the
 * payload as pending, dock bars append a converted item after an undo snapshot, and dock folders,
 * shapes and folders go to merge helpers. openFolder and closeFolder share one job slot and a
 * closing flag, so each new animation cancels the last and an open is refused while a close runs.
 * closePortal clears portal state before animating the viewport back.
 */

// Items placed into a dock are built like canvas items; the dock layer sizes them to the bar's
// icon size.
private fun dockItemFromPayload(payload: PlacementPayload): WidgetData = itemFromPayload(payload)

internal fun commitAddTarget(
    context: Context,
    notificationAuthorized: Boolean,
    permissionHint: MutableState<ComponentPermissionHint?>,
    placement: MutableState<PlacementPayload?>,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack,
    canUndo: MutableState<Boolean>,
    canRedo: MutableState<Boolean>,
    density: Density,
    selectedDockItem: MutableState<String?>,
    view: View,
    selectedId: MutableState<String?>,
    selectedChildId: MutableState<String?>,
    guides: MutableState<List<AlignGuide>>,
    batchSelectedIds: MutableState<Set<String>>,
    eventEditTrigger: MutableState<String?>,
    propertyOpen: MutableState<Boolean>,
    exitingWidgets: MutableState<List<WidgetData>>,
    widgetPinchDir: MutableState<Int>,
    widgetPinchBaseW: MutableState<Float>,
    widgetPinchBaseH: MutableState<Float>,
    enteringId: MutableState<String?>,
    dropTargetId: MutableState<String?>,
    openFolderId: MutableState<String?>,
    editMode: MutableState<Boolean>,
    selectedBarId: MutableState<String?>,
    target: AddTarget?,
    payload: PlacementPayload,
) {
    // The hint is set before dispatch for every target, so it appears even when a later shape or
    // folder lookup finds nothing.
    componentPermissionHint(context, payload.type, notificationAuthorized)?.let { permissionHint.value = it }
    when (target) {
        // Nothing is committed to the layout here; desktop placement only stores the payload as
        // pending.
        null, AddTarget.Desktop -> placement.value = payload
        is AddTarget.DockBar -> {
            // The snapshot is taken before the bars change, so undo restores the layout without
            // the new item.
            pushUndoBefore(undoRedo, canUndo, canRedo, captureLayoutState(widgets, dockBars, recycleBin))
            val item = dockItemFromPayload(payload)
            setDockBars(dockBars, dockBarsOf(dockBars).map { bar ->
                if (bar.id != target.barId) return@map bar
                bar.copy(
                    items = bar.items + item,
                )
            })
        }
        is AddTarget.DockFolder -> {
            mergeIntoDockFolder(
                density, dockBars, widgets, recycleBin, undoRedo, canUndo, canRedo, selectedDockItem,
                target.barId, target.itemId, dockItemFromPayload(payload),
            )
        }
        is AddTarget.Shape -> {
            // A shape id that no longer exists ends the call without adding anything.
            val shape = widgetsOf(widgets).firstOrNull { it.id == target.shapeId } ?: return
            addShapeChild(
                density, view, widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, selectedId, selectedDockItem,
                selectedChildId, shape, itemFromPayload(payload),
            )
        }
        is AddTarget.Folder -> {
            val folder = widgetsOf(widgets).firstOrNull { it.id == target.targetId } ?: return
            runEdit(
                widgets, dockBars, guides, batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen,
                exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId,
                openFolderId, editMode, selectedBarId, selectedDockItem, placement,
            ) {
                addToFolderOrMerge(folder, itemFromPayload(payload), density, commitAddTargetUndo(
                    widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo,
                ))
            }
        }
    }
}

// ══════════════════════════════════════════════════════════════════════════════
// Themes and skins
// ══════════════════════════════════════════════════════════════════════════════

/*
 * Applies colour themes and skins to the launcher's widgets and dock bars. applyUbuntuSkin
 * delegates to applyThemePreset, and applySkin uses ensureSkinDockBar and buildSkinDockBar for its
 * optional skin dock bar. Both themes and skins first push the current widgets, dock bars and
 * recycle bin onto the undo stack, then replace the list states.
 */

/**
 * Recolours every widget and dock bar with one preset. The current layout is captured for undo
 * before anything changes, so one undo restores all the earlier colours at once.
 */
internal fun applyThemePreset(
    context: Context,
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoStack: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>,
    preset: ThemePreset
) {
    // The snapshot must be taken before the setWidgets and setDockBars calls below. If it were
    // taken afterwards, the undo entry would hold the already themed layout.
    pushUndoBefore(undoStack, canUndoState, canRedoState, captureLayoutState(widgetsState, dockBarsState, recycleBinState))
    // 逐个元素与 Dock 栏（含栏内元素）套用预设配色
    setWidgets(widgetsState, widgetsOf(widgetsState).map { ThemePresets.applyToWidget(it, preset) })
    // Widgets inside a dock bar live in bar.items, not in the widgets list, so they are themed
    // here along with the bar's own style. Without this, dock items would keep their old colours.
    setDockBars(
        dockBarsState,
        dockBarsOf(dockBarsState).map { bar ->
            bar.copy(
                style = ThemePresets.applyToBarStyle(bar.style, preset),
                items = bar.items.map { ThemePresets.applyToWidget(it, preset) }
            )
        }
    )
    // The toast only reports the change. Undo support comes from the snapshot pushed at the start.
    Toast.makeText(context, "已应用「${preset.name}」主题；点撤销可恢复", Toast.LENGTH_SHORT).show()
}

/**
 * 一键 Ubuntu 皮肤 = ubuntu_purple 主题预设 + 内置壁纸 + 圆角图标蒙版。
 */
internal fun applyUbuntuSkin(
    actions: LauncherActions,
    context: Context,
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoStack: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>
) {
    // If byId returns null, no colours change and nothing is pushed for undo. The wallpaper source
    // and icon mask below are still switched.
    ThemePresets.byId("ubuntu_purple")?.let { preset ->
        applyThemePreset(context, widgetsState, dockBarsState, recycleBinState, undoStack, canUndoState, canRedoState, preset)
    }
    // 壁纸源与图标蒙版单独切换
    actions.onSelectWallpaperSource(WallpaperSource.BUILTIN)
    // The wallpaper and icon mask changes go through LauncherActions, not through the undo
    // snapshot, so undoing the theme does not revert them.
    actions.onSetIconMask("ROUNDED")
}

// ---- 换肤联动：皮肤 → 配色 + Dock 栏 + 壁纸源 + 图标形状 ----
// 皮肤 Dock 栏 id 前缀 skin_dock_，便于识别/清理。
internal fun skinDockBarId(id: String) = "skin_dock_$id"

/**
 * Matches on the skin_dock_ prefix that skinDockBarId adds. Any dock bar whose id starts with it
 * is dropped, whichever skin created it, and other bars keep their order.
 */
internal fun removeSkinDockBars(dockBarsState: MutableState<List<DockBarData>>) {
    setDockBars(dockBarsState, dockBarsOf(dockBarsState).filterNot { it.id.startsWith("skin_dock_") })
}

/**
 * Builds a new dock bar from the skin's dock settings and the installed app list. Its id comes
 * from skinDockBarId, so removeSkinDockBars and ensureSkinDockBar can find it later.
 */
private fun buildSkinDockBar(appsState: MutableState<List<AppInfo>>, context: Context, info: SkinInfo): DockBarData {
    // Alpha is clamped to 0..1, scaled to 0..255 and truncated, then placed in the top byte over
    // the colour's low 24 bits. For example, alpha 0.5 with colour 0xFF336699 gives 127, so the
    // result is 0x7F336699. An alpha of 1.4 is clamped to 1 and gives 0xFF.
    val fillArgb = (((info.dock.backgroundAlpha.coerceIn(0f, 1f) * 255).toInt().toLong()) shl 24) or (info.dock.backgroundColor and 0x00FFFFFF)
    // Positional style arguments: the fill from above, the skin's corner radius, 1f, the palette
    // text colour and 11f.
    val barStyle = WidgetStyle(
        fillArgb,
        info.dock.cornerRadiusDp.toFloat(),
        1f,
        info.palette.text,
        11f
    )
    // 取前 6 个已安装应用（排除本启动器自身）
    val apps = appsOf(appsState).filter { it.packageName != context.packageName }.take(6)
    // Dock items get zero position and size and the default APP style. Only label and packageName
    // come from the app, and at most six apps are used, in list order.
    val items = apps.map { app ->
        WidgetData(
            type = WidgetType.APP,
            x = 0f,
            y = 0f,
            width = 0f,
            height = 0f,
            label = app.label,
            packageName = app.packageName,
            style = WidgetStyle.defaultFor(WidgetType.APP)
        )
    }.toMutableList()
    // The drawer button is appended after the apps, so it is always last and the bar holds at most
    // seven items.
    if (info.dock.showAppDrawerButton) {
        items += WidgetData(
            type = WidgetType.DRAWER,
            x = 0f,
            y = 0f,
            width = 0f,
            height = 0f,
            style = WidgetStyle.defaultFor(WidgetType.DRAWER)
        )
    }
    // Only the exact string "bottom" counts as bottom. "right" and any other value take the
    // non-bottom branch.
    val bottom = info.dock.position == "bottom"
    // The third and fourth arguments depend on position: bottom gives 0.26 and 0.84, right gives
    // 0.96 and 0.30, and anything else gives 0.01 and 0.30. Icon size is clamped to 28..96, so 120
    // becomes 96 and 10 becomes 28.
    return DockBarData(
        skinDockBarId(info.id),
        bottom,
        if (bottom) 0.26f else if (info.dock.position == "right") 0.96f else 0.01f,
        if (bottom) 0.84f else 0.30f,
        items,
        barStyle,
        info.dock.iconSizeDp.coerceIn(28, 96).toFloat()
    )
}

/**
 * Keeps at most one skin dock bar, the one for the given skin, or none if that skin's dock is
 * disabled.
 */
private fun ensureSkinDockBar(
    dockBarsState: MutableState<List<DockBarData>>,
    appsState: MutableState<List<AppInfo>>,
    context: Context,
    info: SkinInfo
) {
    // A disabled dock removes every skin dock bar, not just this skin's.
    if (!info.dock.enabled) { removeSkinDockBars(dockBarsState); return }
    // 已存在同皮肤的 Dock 栏 → 不重复添加
    val exists = dockBarsOf(dockBarsState).any { it.id == skinDockBarId(info.id) }
    // An existing bar for this skin is kept as it is. Its items are not rebuilt, even if the
    // installed apps have changed since it was made.
    if (exists) return
    // Bars left over from other skins are removed before the new bar is appended at the end of the
    // list.
    removeSkinDockBars(dockBarsState)
    setDockBars(dockBarsState, dockBarsOf(dockBarsState) + buildSkinDockBar(appsState, context, info))
}

/**
 * 应用一整套皮肤：先推一格撤销；带 layout 的皮肤整体替换元素与 Dock 栏并让视口归位，
 * 否则重算现有配色并按需注入皮肤 Dock 栏；随后切换壁纸源与图标形状，并记住当前皮肤 id。
 */
internal fun applySkin(
    actions: LauncherActions,
    scope: CoroutineScope,
    context: Context,
    widgetsState: MutableState<List<WidgetData>>,
    dockBarsState: MutableState<List<DockBarData>>,
    recycleBinState: MutableState<List<RecycleBinEntry>>,
    undoStack: UndoRedoStack,
    canUndoState: MutableState<Boolean>,
    canRedoState: MutableState<Boolean>,
    viewportState: MutableState<ViewportState>,
    sysOps: SystemOps,
    gridFlyJobState: MutableState<Job?>,
    appsState: MutableState<List<AppInfo>>,
    info: SkinInfo
) {
    // The undo snapshot is taken first, so it still contains the old skin's dock bar that is
    // removed on the next line.
    pushUndoBefore(undoStack, canUndoState, canRedoState, captureLayoutState(widgetsState, dockBarsState, recycleBinState))
    // 切皮肤前先清掉旧皮肤注入的 Dock 栏
    removeSkinDockBars(dockBarsState)
    // With a layout, the skin replaces the user's widgets and dock bars entirely. Without one, it
    // only recolours what already exists.
    if (info.layout != null) {
        // 带 layout 的皮肤：元素与 Dock 栏整体替换为 layout 中的内容；
        // 只保留无父元素或父元素仍存在的子元素，避免孤儿元素。
        val layout = info.layout
        // The id set is built from every layout widget before filtering. For example, a child with
        // parentShapeId "s1" is kept only if some layout widget has id "s1".
        val aliveIds = layout.widgets.map { it.id }.toSet()
        setWidgets(widgetsState, layout.widgets.filter { it.parentShapeId == null || it.parentShapeId in aliveIds })
        // The layout's dock bars are taken as they are. No skin dock bar is injected in this
        // branch.
        setDockBars(dockBarsState, layout.dockBars)
        // 换布局后视口归位
        goHome(viewportState, sysOps, scope, gridFlyJobState)
    } else {
        // The palette is applied to the widgets and to the bars left after the removal above. Its
        // results are written back before ensureSkinDockBar reads dockBarsState again.
        val (newW, newBars) = SkinManager.applyPalette(widgetsOf(widgetsState), dockBarsOf(dockBarsState), info)
        setWidgets(widgetsState, newW)
        setDockBars(dockBarsState, newBars)
        // 按皮肤配置注入或移除皮肤 Dock 栏
        ensureSkinDockBar(dockBarsState, appsState, context, info)
    }
    // 壁纸源切到皮肤
    actions.onSelectWallpaperSource(WallpaperSource.SKIN)
    // The icon mask comes from the skin, whereas applyUbuntuSkin always sets "ROUNDED".
    actions.onSetIconMask(info.iconMask)
    // 记住当前皮肤 id
    scope.launch { SkinManager.setActiveSkinId(context, info.id) }
    Toast.makeText(
        context,
        "已应用主题「${info.name}」：配色可撤销，壁纸与图标形状已切换",
        Toast.LENGTH_LONG
    ).show()
}

/*
 * Free functions that change the launcher canvas's shared Compose state holders: widgets, dock
 * bars, recycle bin, and the selection, editing and drag flags. Structural edits capture the whole
 * layout with captureLayoutState and push it with pushUndoBefore before changing anything, so an
 * undo returns to the layout as it was before the edit. Dock item edits rebuild only dockBars,
 * replacing the matching bar's item list and keeping the other bars as they were. Dragging goes
 * through moveWidgetsBy, which moves widgets and then recomputes the drop target from the dragged
 * widget's center.
 */

/**
 * The undo snapshot is taken only after both the folder and the child are found, so an unknown id
 * leaves the layout and the undo history unchanged.
 */
internal fun removeChildFromFolder(
    scope: CoroutineScope,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoStack: UndoRedoStack,
    undoEnabled: MutableState<Boolean>,
    redoEnabled: MutableState<Boolean>,
    focusedWidgetId: MutableState<String?>,
    openFolderId: MutableState<String?>,
    folderAnim: Animatable<Float, AnimationVector1D>,
    folderId: String,
    childId: String
) {
    val folder = widgets.value.find { it.id == folderId } ?: return
    val childIndex = folder.children.indexOfFirst { it.id == childId }
    // indexOfFirst gives -1 for a missing child, and getOrNull(-1) is null, so that case returns
    // early.
    val child = folder.children.getOrNull(childIndex) ?: return

    pushUndoBefore(undoStack, undoEnabled, redoEnabled, captureLayoutState(widgets, dockBars, recycleBin))

    val remaining = folder.children.filterNot { it.id == childId }
    // The removed child lands to the right of the folder, stacked by its former position.
    val promoted = child.copy(
        x = folder.x + folder.width + 16f,
        y = folder.y + childIndex * (child.height + 12f)
    )
    // A folder left without children is removed altogether.
    val promotedVisible = if (remaining.isEmpty()) {
        widgets.value.filterNot { it.id == folderId }
    } else {
        widgets.value.map { widget ->
            if (widget.id != folderId) widget
            else widget.copy(children = remaining)
        }
    }
    // The promoted widget goes last in the list, which the lastOrNull scan in updateDropTarget
    // treats as topmost.
    widgets.value = promotedVisible + promoted
    focusedWidgetId.value = promoted.id
    // If the emptied folder was the open one, it is closed and its animation is reset in a
    // coroutine, because snapTo suspends.
    if (remaining.isEmpty() && openFolderId.value == folderId) {
        openFolderId.value = null
        scope.launch { folderAnim.snapTo(0f) }
    }
}

/*
 * Runs the canvas's short-lived navigation steps. It flies the viewport to a widget's stored
 * portal view, records the current view as a widget's portal, resets every edit-mode flag, and
 * animates the drawer and contacts panels. Each function reads and writes Compose MutableState
 * holders owned by the caller and starts animations on the caller's CoroutineScope. The open paths
 * set the open flag at once and lock the refresh rate to its maximum, and the settled flag turns
 * true only after the open tween completes. Closing reverses this order, releasing the refresh
 * rate last.
 */

// Portal jumps, the portal confirmation, leaving edit mode, and the drawer and contacts panels.

/**
 * Flies the viewport to the widget's saved portal view. Returns false when the widget has no
 * portal, is a folder, or the canvas is in edit mode.
 */
internal fun tryPortalJump(
    viewport: MutableState<ViewportState>,
    editing: MutableState<Boolean>,
    savedViewport: MutableState<ViewportState?>,
    portalTargetId: MutableState<String?>,
    ops: SystemOps,
    scope: CoroutineScope,
    viewportJob: MutableState<Job?>,
    data: WidgetData,
): Boolean {
    // Portals apply only to non-folder widgets outside edit mode; returning false lets the caller
    // handle the tap another way.
    if (data.portalEnabled && data.type != WidgetType.FOLDER && !editing.value) {
        // The pre-jump viewport is kept in savedViewport, and portalTargetId records which widget
        // the flight belongs to.
        savedViewport.value = viewport.value
        portalTargetId.value = data.id
        // The origin is captured once, so every frame blends from the same start even though
        // viewport.value changes during the flight.
        val start = viewport.value
        val spec = tween<Float>(650, easing = emphasizedEasing)
        animateViewport(ops, scope, viewportJob) {
            coroutineScope {
                // Interpolate from the starting viewport towards the portal view.
                val progress = Animatable(0f)
                // Each frame blends linearly by t. For example, with a start centerX of 0, a
                // portalX of 400 and t of 0.5, the frame centers at 200. Scale blends the
                // same way, and the 650 ms tween shapes how t advances.
                progress.animateTo(1f, spec) {
                    val t = value
                    viewport.value = start.copy(
                        centerX = start.centerX + (data.portalX - start.centerX) * t,
                        centerY = start.centerY + (data.portalY - start.centerY) * t,
                        scale = start.scale + (data.portalScale - start.scale) * t,
                    )
                }
            }
        }
        // True is returned as soon as the flight is launched, not when it lands.
        return true
    }
    return false
}

/** Stores the current viewport as the portal target of the pending widget. */
internal fun confirmPortalTarget(
    viewport: MutableState<ViewportState>,
    context: Context,
    pendingPortalId: MutableState<String?>,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoStack: UndoRedoStack,
    isGesturing: MutableState<Boolean>,
    isRotating: MutableState<Boolean>,
    view: View,
) {
    // Nothing happens unless a widget is waiting for a portal. The pending id is cleared before
    // use, so a repeated confirm does nothing.
    val widgetId = pendingPortalId.value ?: return
    pendingPortalId.value = null
    val current = viewport.value
    // The layout is snapshotted before the update, so undo restores the widget as it was before
    // the portal.
    pushUndoBefore(undoStack, isGesturing, isRotating, captureLayoutState(widgets, dockBars, recycleBin))
    updateWidget(widgets, view, viewport, widgetId) {
        it.copy(
            portalEnabled = true,
            portalX = current.centerX,
            portalY = current.centerY,
            portalScale = current.scale.coerceIn(0.2f, 3.0f),
        )
    }
    Toast.makeText(context, "传送点已记录：点击文件夹将飞往此处", Toast.LENGTH_SHORT).show()
}

/*
 * Manages launcher canvas actions: closing the contacts panel with an animation, finding a widget
 * by id on the canvas or dock, toggling the visibility of a bound set of widgets, and testing
 * whether a tapped id falls under the auto-hide set. The toggle finds its targets through
 * hideTargetById and applies the change inside runEdit. It then rewrites the hidden-id, flag and
 * auto-hide states. tappedBelongsToAutoHide reads the auto-hide set that this toggle writes.
 */

// Searches top-level widgets first, then their nested widgets, then dock slots and their nested items.
internal fun hideTargetById(
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    id: String
): WidgetData? {
    // Nested search covers only two levels below each top-level widget. The last dock pass also
    // visits each item's children and returns the first match, or null.
    return readWidgets(widgets).firstOrNull { it.id == id }
        ?: readWidgets(widgets).asSequence().flatMap { parent ->
            parent.children.asSequence().flatMap { child ->
                sequenceOf(child) + child.children
            }
        }.firstOrNull { it.id == id }
        ?: readDockBars(dockBars).asSequence().flatMap { bar ->
            bar.items.asSequence()
        }.firstOrNull { it.id == id }
        ?: readDockBars(dockBars).asSequence().flatMap { bar ->
            bar.items.asSequence()
        }.flatMap { item -> sequenceOf(item) + item.children }.firstOrNull { it.id == id }
}

internal fun toggleHiddenWidgets(
    context: Context,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    alignGuides: MutableState<List<AlignGuide>>,
    selectedIds: MutableState<Set<String>>,
    dragId: MutableState<String?>,
    dragParentId: MutableState<String?>,
    dropTargetId: MutableState<String?>,
    editing: MutableState<Boolean>,
    shownWidgets: MutableState<List<WidgetData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    dragIndex: MutableState<Int>,
    dragX: MutableState<Float>,
    dragY: MutableState<Float>,
    anchorId: MutableState<String?>,
    anchorParentId: MutableState<String?>,
    hoverId: MutableState<String?>,
    dragging: MutableState<Boolean>,
    lastTapId: MutableState<String?>,
    lastTapParentId: MutableState<String?>,
    placement: MutableState<PlacementPayload?>,
    hiddenIds: MutableState<Set<String>>,
    hiddenFlag: MutableState<Boolean>,
    autoHideIds: MutableState<Set<String>>,
    rawIds: String?,
    animate: Boolean = false
) {
    // A null or blank input gives an empty set, and repeated ids collapse, e.g. " a, ,b,a" becomes
    // {a, b}.
    val ids = rawIds.orEmpty()
        .split(',')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .toSet()
    // Ids with no matching widget are dropped silently, and the toast appears only when none of
    // them match.
    val targets = ids.mapNotNull { id -> hideTargetById(widgets, dockBars, id) }
    if (targets.isEmpty()) {
        Toast.makeText(context, "目标组件不存在（可能已被删除），请重新绑定", Toast.LENGTH_SHORT).show()
        return
    }
    // Mixed states resolve toward hiding: with one target hidden and one visible, both get hidden.
    // Only when every target is already hidden does the call show them.
    val hide = targets.any { !it.hidden }
    runEdit(widgets, dockBars, alignGuides, selectedIds, dragId, dragParentId, dropTargetId, editing, shownWidgets, recycleBin, dragIndex, dragX, dragY, anchorId, anchorParentId, hoverId, dragging, lastTapId, lastTapParentId, placement) {
        // The full id set is passed, including ids that matched nothing.
        setTargetsHidden(ids, hide, animate)
    }
    // Hiding clears the recorded ids, while showing records them.
    writeHiddenIds(hiddenIds, if (hide) emptySet() else ids)
    // The flag is set only when showing with animation.
    setHiddenWidgetsFlag(hiddenFlag, !hide && animate)
    if (hide) {
        writeAutoHideIds(autoHideIds, emptySet())
    } else if (!animate) {
        writeAutoHideIds(autoHideIds, emptySet())
    } else {
        // For an animated show, the ids are removed from shownWidgets. Only unpinned top-level
        // widgets with no parent shape among them become auto-hide ids.
        val hiddenSet = ids
        val newShown = readShownWidgets(shownWidgets).filterNot { hiddenSet.contains(it.id) }
        writeShownWidgets(shownWidgets, newShown)
        val newAutoIds = readWidgets(widgets)
            .filter { it.id in hiddenSet && !it.pinned && it.parentShapeId == null }
            .map { it.id }
            .toSet()
        writeAutoHideIds(autoHideIds, newAutoIds)
    }
}

private fun writeHiddenIds(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setHiddenWidgetsFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun writeAutoHideIds(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun readShownWidgets(state: MutableState<List<WidgetData>>): List<WidgetData> = state.value
private fun writeShownWidgets(state: MutableState<List<WidgetData>>, value: List<WidgetData>) { state.value = value }

/*
 * Turns one gesture on a widget into an effect. A tap or double tap first collapses any expanded
 * widgets. The widget's registered event for the gesture is used if it has one; otherwise a
 * fallback keyed on widget type either acts directly through SystemOps and returns, or builds a
 * WidgetAction. That action then goes to the hidden-widget toggle, to SystemOps as a contact
 * action, or to ActionExecutor, whose callback forwards launcher ops to performLauncherOp. Every
 * MutableState comes from the caller and is only read or written here.
 */

// Tap, double-tap and long-press dispatch for a single widget (on the canvas, in a shape, in a
// folder or in a dock bar), found by its id.
internal fun performWidgetAction(
    widgets: MutableState<List<WidgetData>>,
    sys: SystemOps,
    context: Context,
    autoHideIds: MutableState<Set<String>>,
    editMode: MutableState<Boolean>,
    dockBars: MutableState<List<DockBarData>>,
    autoHideAnim: MutableState<Boolean>,
    guides: MutableState<List<AlignGuide>>,
    batchSelectedIds: MutableState<Set<String>>,
    selectedId: MutableState<String?>,
    selectedChildId: MutableState<String?>,
    eventEditTrigger: MutableState<String?>,
    propertyOpen: MutableState<Boolean>,
    exitingWidgets: MutableState<List<WidgetData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    widgetPinchDir: MutableState<Int>,
    widgetPinchBaseW: MutableState<Float>,
    widgetPinchBaseH: MutableState<Float>,
    enteringId: MutableState<String?>,
    dropTargetId: MutableState<String?>,
    openFolderId: MutableState<String?>,
    selectedBarId: MutableState<String?>,
    selectedDockItem: MutableState<String?>,
    placement: MutableState<PlacementPayload?>,
    searchOverlayId: MutableState<String?>,
    settingsOpen: MutableState<Boolean>,
    recycleOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    drawerOpen: MutableState<Boolean>,
    drawerProgress: Animatable<Float, AnimationVector1D>,
    drawerSettled: MutableState<Boolean>,
    contactsPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    contactsOpen: MutableState<Boolean>,
    contactsPanelEnabled: MutableState<Boolean>,
    contactsAuthorized: MutableState<Boolean>,
    contacts: MutableState<List<ContactInfo>>,
    contactsProgress: Animatable<Float, AnimationVector1D>,
    contactsSettled: MutableState<Boolean>,
    viewport: MutableState<ViewportState>,
    viewportAnimJob: MutableState<Job?>,
    repoOpen: MutableState<Boolean>,
    volumePanelOpen: MutableState<Boolean>,
    showAnimIds: MutableState<Set<String>>,
    targetWidgetId: String,
    triggerKind: String,
) {
    val data = hideTargetById(widgets, dockBars, targetWidgetId) ?: return
    val gesture = triggerKind
    // 自动隐藏展开的小部件(TAP 或双击)
    if (gesture == "TAP" || gesture == "DOUBLE_TAP") autoHideShownWidgets(autoHideIds, editMode, widgets, dockBars, autoHideAnim, guides, batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId, selectedBarId, selectedDockItem, placement, data.id, gesture)

    // When events is null, the safe call below yields null, so the type-based fallback is always
    // used.
    val events = data.events
    // A registered event always wins over the fallback. Any null result, from actionFor's fallback
    // or from a branch, hits the trailing ?: return and ends the call with no effect.
    val action = events?.actionFor(gesture) ?: when {
        // 小部件无注册手势事件的回退路由
        gesture == "TAP" && data.type == WidgetType.CONTACT  -> { sys.openContactDetail(data.contactUri); return }
        gesture == "TAP" && data.type == WidgetType.MESSAGE_ANCHOR -> { sys.openLatestNotification(); return }
        // The !! cannot throw here, because the same condition already rejected a null or blank
        // notifyPkg.
        gesture == "TAP" && data.type == WidgetType.TEXT && !data.notifyPkg.isNullOrBlank() -> { sys.openAppLatestNotification(data.notifyPkg!!); return }
        // A search widget only records its own id in searchOverlayId; no action is dispatched.
        gesture == "TAP" && data.type == WidgetType.GLOBAL_SEARCH -> { searchOverlayId.value = data.id; return }
        // A tap on a CELL widget only asks for the phone-state permission.
        gesture == "TAP" && data.type == WidgetType.CELL -> { sys.ensurePhoneStatePermission(); return }
        // An IMAGE widget reacts to a tap only when slideshowDir is set; otherwise the fallback
        // later yields null and the tap does nothing.
        gesture == "TAP" && data.type == WidgetType.IMAGE && !data.slideshowDir.isNullOrBlank() -> { sys.openSlideshowImage(data.id); return }
        // 默认长按行为: 查看设置项
        gesture == "LONG_PRESS" -> {
            // This branch matches every long press. A type with no default settings op gets null
            // and the long press is dropped.
            val settingsOp = sys.defaultTileSettingsOp(data.type)
            if (settingsOp != null) {
                // The settings op is wrapped as a LAUNCHER action, so it goes through the same
                // performLauncherOp callback as the dispatch below.
                ActionExecutor.execute(
                    context, WidgetAction("LAUNCHER", settingsOp)
                ) { op -> performLauncherOp(settingsOpen, recycleOpen, sys, scope, drawerOpen, drawerProgress, drawerSettled, context, contactsPermLauncher, contactsOpen, contactsPanelEnabled, contactsAuthorized, contacts, contactsProgress, contactsSettled, viewport, viewportAnimJob, editMode, selectedId, selectedDockItem, batchSelectedIds, propertyOpen, repoOpen, volumePanelOpen, op) }
                // Returning here keeps the settings action from being dispatched a second time at
                // the end of the function.
                return
            }
            // Yielding null here ends the call through the trailing ?: return.
            null
        }
        // 默认单击: APP/Drawer/TOGGLE/TORCH/DND
        gesture == "TAP" -> when {
            // An APP widget with a null or blank package name falls through to else and the tap is
            // ignored.
            data.type == WidgetType.APP && !data.packageName.isNullOrBlank() -> {
                // Copying shortcutId into a local lets the null check below smart-cast it.
                val sid = data.shortcutId
                // The shortcut value is built from both the package and the shortcut id. orEmpty
                // never changes the package here, because the branch condition already checked it.
                if (sid != null) WidgetAction("OPEN_SHORTCUT", WidgetAction.shortcutValue(data.packageName.orEmpty(), sid))
                else WidgetAction("OPEN_APP", data.packageName)
            }
            // For example, a DRAWER widget with no events yields WidgetAction("LAUNCHER",
            // "OPEN_DRAWER"), which reaches the dispatch at the end.
            data.type == WidgetType.DRAWER              -> WidgetAction("LAUNCHER", "OPEN_DRAWER")
            data.type == WidgetType.CONTACTS             -> WidgetAction("LAUNCHER", "OPEN_CONTACTS")
            data.type == WidgetType.TORCH                -> WidgetAction("LAUNCHER", "TORCH")
            data.type == WidgetType.DND                  -> WidgetAction("LAUNCHER", "DND_TOGGLE")
            data.type == WidgetType.BLUETOOTH            -> WidgetAction("LAUNCHER", "BLUETOOTH_TOGGLE")
            data.type == WidgetType.WIFI                 -> WidgetAction("LAUNCHER", "WIFI_TOGGLE")
            data.type == WidgetType.AIRPLANE             -> WidgetAction("LAUNCHER", "AIRPLANE_TOGGLE")
            data.type == WidgetType.ROTATE             -> WidgetAction("LAUNCHER", "ROTATE_TOGGLE")
            data.type == WidgetType.MOBILE_DATA         -> WidgetAction("LAUNCHER", "MOBILE_DATA_TOGGLE")
            data.type == WidgetType.HOTSPOT             -> WidgetAction("LAUNCHER", "HOTSPOT_TOGGLE")
            // A TOGGLE_BUTTON passes its own toggleOp as the launcher op. If toggleOp is blank,
            // the tap is dropped.
            data.type == WidgetType.TOGGLE_BUTTON && !data.toggleOp.isNullOrBlank() -> WidgetAction("LAUNCHER", data.toggleOp)
            else                                          -> null
        }
        else -> null
    } ?: return

    // 事件分发: HIDE_WIDGETS、联系人动作或委托 ActionExecutor
    when {
        // HIDE_WIDGETS is handled here and never sent to ActionExecutor. The action's value and
        // anim are passed on to toggleHiddenWidgets.
        action.kind == "HIDE_WIDGETS" -> toggleHiddenWidgets(context, widgets, dockBars, guides, batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, openFolderId, editMode, selectedBarId, selectedDockItem, placement, showAnimIds, autoHideAnim, autoHideIds, action.value, action.anim)
        // Contact kinds are passed to SystemOps together with the widget itself, along with the
        // action's kind and value.
        WidgetAction.isContactKind(action.kind) -> sys.executeContactAction(data, action.kind, action.value)
        else -> ActionExecutor.execute(context, action) { op ->
            performLauncherOp(settingsOpen, recycleOpen, sys, scope, drawerOpen, drawerProgress, drawerSettled, context, contactsPermLauncher, contactsOpen, contactsPanelEnabled, contactsAuthorized, contacts, contactsProgress, contactsSettled, viewport, viewportAnimJob, editMode, selectedId, selectedDockItem, batchSelectedIds, propertyOpen, repoOpen, volumePanelOpen, op)
        }
    }
}

/*
 * Each function takes a Compose state holder owned by its caller and either assigns or returns its
 * value, so the holder can be passed around instead of captured. None of them keeps state of its
 * own, checks its input or depends on call order. Writes go through the snapshot system, so any
 * composition or observer that read the same holder is notified and can redraw with the new value.
 */

// Small helpers that write a value into a Compose state holder, plus one reader for launcher settings.

private fun setState32(state: MutableState<String>, value: String) {
    // The assignment replaces the whole string, with no append or merge, so passing an empty
    // string leaves the holder empty.
    state.value = value
}

private fun setState35(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState38(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState41(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState44(state: MutableState<Pair<String, String>?>, value: Pair<String, String>?) {
    // A null value clears the pair; otherwise both strings are stored in one assignment, so
    // readers always see them together.
    state.value = value
}

private fun setState47(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState50(
    state: MutableState<PlacementPayload?>,
    value: PlacementPayload?
) {
    // Null clears any pending placement payload, and a non-null payload replaces the previous one
    // outright.
    state.value = value
}

private fun setState53(state: MutableState<AppAddRequest?>, value: AppAddRequest?) {
    state.value = value
}

private fun setState56(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState76(
    state: MutableState<List<ContactInfo>>,
    value: List<ContactInfo>
) {
    // The holder is typed as a read-only List, so a change only reaches readers when a whole new
    // list is assigned here.
    state.value = value
}

private fun setState85(state: MutableState<AddTarget>, value: AddTarget) {
    state.value = value
}

private fun setState91(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState94(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState97(
    state: MutableState<WidgetData?>,
    value: WidgetData?
) {
    state.value = value
}

private fun setState100(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState103(state: MutableState<TaskbarIconMenuTarget?>, value: TaskbarIconMenuTarget?) {
    state.value = value
}

private fun setState110(state: MutableState<List<AlignGuide>>, value: List<AlignGuide>) {
    state.value = value
}

private fun setState115(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun setState124(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState127(
    state: MutableState<List<WidgetData>>,
    value: List<WidgetData>
) {
    state.value = value
}

private fun setState130(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState134(
    state: MutableState<Set<String>>,
    value: Set<String>
) {
    // Sets follow the same rule: to add or remove an id, build a new set, for example old plus one
    // id, and pass it in. An empty set is a valid value.
    state.value = value
}

private fun setState137(
    state: MutableState<Pair<String, String>?>,
    value: Pair<String, String>?
) {
    state.value = value
}

private fun setState140(
    state: MutableState<Set<String>>,
    value: Set<String>
) {
    state.value = value
}

private fun setState146(
    state: MutableState<Set<String>>,
    value: Set<String>
) {
    state.value = value
}

private fun setState149(
    state: MutableState<Set<String>>,
    value: Set<String>
) {
    state.value = value
}

private fun setState152(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState155(state: MutableState<MarqueeRect?>, value: MarqueeRect?) {
    state.value = value
}

private fun setState158(
    state: MutableState<Set<String>>,
    value: Set<String>
) {
    state.value = value
}

private fun setState161(
    state: MutableState<List<RecycleBinEntry>>,
    value: List<RecycleBinEntry>
) {
    state.value = value
}

private fun setState174(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState180(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState184(state: MutableState<Job?>, value: Job?) {
    // Storing a new Job only replaces the reference. The setter neither cancels nor joins the job
    // it overwrites, so the caller must deal with the old one if it should stop.
    state.value = value
}

private fun setState198(state: MutableState<LayoutSnapshot?>, value: LayoutSnapshot?) {
    state.value = value
}

private fun setState201(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun getState202(state: State<LauncherSettings>): LauncherSettings {
    // Reading value inside a composition or snapshot observer records a dependency, so that reader
    // runs again when the settings holder changes.
    return state.value
}

private fun setState229(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

private fun setState253(state: MutableState<ComponentPermissionHint?>, value: ComponentPermissionHint?) {
    state.value = value
}

private fun setState259(
    state: MutableState<Triple<Int, String, String>?>,
    value: Triple<Int, String, String>?
) {
    // A null triple clears the holder; otherwise the Int and both strings are written in one
    // assignment, so no reader sees a half-updated mix.
    state.value = value
}

private fun setState262(state: MutableState<AddTarget>, value: AddTarget) {
    state.value = value
}

private fun setState265(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState268(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState271(state: MutableState<ViewportState?>, value: ViewportState?) {
    state.value = value
}

private fun setState295(
    state: MutableState<Map<String, Boolean>>,
    value: Map<String, Boolean>
) {
    // The map is replaced as a whole, so a key missing from the new map is gone for readers,
    // whatever it held before.
    state.value = value
}

private fun setState316(
    state: MutableState<Map<String, Boolean>>,
    value: Map<String, Boolean>
) {
    state.value = value
}

private fun setState319(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState459(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setState472(state: MutableState<List<IconPackInfo>>, value: List<IconPackInfo>) {
    // Passing an empty list clears the held icon packs; no entries are filtered or deduplicated
    // here.
    state.value = value
}
