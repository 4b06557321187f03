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

import android.content.Context
import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LayoutRepository
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.data.widgetToggleOp
import com.talleto.launcher.notify.NotifyMessage
import com.talleto.launcher.widget.RunningAppsProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// ── Undo / Redo ──────────────────────────────────────────────────────────────

internal fun undoLayout(
    undoRedoStack: UndoRedoStack,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    scope: CoroutineScope,
    launcherData: MutableState<List<WidgetData>>,
    repositionId: MutableState<String>,
    noteAutoExpand: MutableState<String>,
    context: Context,
    dragId: MutableState<String>,
    contentVisible: MutableState<Boolean>,
    contentKey: MutableState<String>,
    resizeId: MutableState<String>,
    pendingId: MutableState<String>,
    coldResumeId: MutableState<String>,
    closingIds: MutableState<Set<String>>,
    deletingId: MutableState<String>,
    zoomAnim: Animatable<Float, AnimationVector1D>,
    pendingSnapshot: MutableState<LayoutSnapshot>,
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
    repositionId: MutableState<String>,
    noteAutoExpand: MutableState<String>,
    context: Context,
    dragId: MutableState<String>,
    contentVisible: MutableState<Boolean>,
    contentKey: MutableState<String>,
    resizeId: MutableState<String>,
    pendingId: MutableState<String>,
    coldResumeId: MutableState<String>,
    closingIds: MutableState<Set<String>>,
    deletingId: MutableState<String>,
    zoomAnim: Animatable<Float, AnimationVector1D>,
    pendingSnapshot: MutableState<LayoutSnapshot>,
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

private fun animateViewport(
    ops: SystemOps,
    scope: CoroutineScope,
    viewportAnim: MutableState<Job?>,
    block: suspend CoroutineScope.() -> Unit
) {
    // Cancelling the previous job first means only one animation drives the viewport at a time; a
    // new gesture interrupts the old one.
    viewportJob(viewportAnim)?.cancel()
    // The lock is released in the finally block below, whether the animation finishes normally or
    // is cancelled by the next call.
    ops.setWindowRefreshRateLocked(true)
    setViewportJob(viewportAnim, scope.launch {
        try {
            block()
        } finally {
            ops.setWindowRefreshRateLocked(false)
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
    velocity: Offset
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
                screenX = (sp.x / view.width).coerceIn(0f, 1f),
                screenY = (sp.y / view.height).coerceIn(0f, 1f)
            )
        } else updated
    })
}

internal fun persistRecycleBin(scope: CoroutineScope, context: Context, entries: List<RecycleBinEntry>) {
    // Fire-and-forget save on the IO dispatcher; the caller does not wait for it, and the list is
    // written as it was passed.
    scope.launch(Dispatchers.IO) { LayoutRepository.saveRecycleBin(context, entries) }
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

private fun layoutSizeOf(state: MutableState<IntSize>): IntSize = state.value

internal fun setLayoutSize(state: MutableState<IntSize>, size: IntSize) {
    state.value = size
}

/**
 * Null means no group override is held in state.
 */
private fun visibilityGroupsOf(state: MutableState<Map<String, Boolean>?>): Map<String, Boolean>? = state.value

internal fun childDailyVisible(
    visibilityGroups: HashMap<String, Boolean>,
    msgSnapshot: Map<String, List<NotifyMessage>>,
    visibilityGroupsState: MutableState<Map<String, Boolean>?>,
    widget: WidgetData
): Boolean {
    // Message anchors ignore the group toggles; only their own notification state counts.
    if (widget.type == WidgetType.MESSAGE_ANCHOR) return childVisibleIn(msgSnapshot, widget, emptyMap())
    // A non-null map held in state takes precedence; otherwise the HashMap is copied, keeping only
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
