/*
 * Sets up single- and double-tap handling for the canvas and resolves a tap position to a widget.
 * CanvasGridTapGesture receives the shared launcher state holders and passes them to two handlers,
 * CanvasGridTapHome for double taps and CanvasGridTapSelect for single taps. It decides which
 * double-tap behaviour applies, if any, once per invoke call, from settings and editMode. That
 * choice stays fixed while detectTapGestures keeps running. hitWidget maps a screen point into
 * world space with the same centre convention used for drawing, then picks the topmost matching
 * widget.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.notify.NotifyMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 画布单击 / 双击手势处理器。
 *
 * [inputActive] 为 false 时整套手势都不启用；双击交给 [CanvasGridDoubleTapAction]，
 * 单击交给 [CanvasGridTapAction]。
 */
internal class CanvasGridTapGesture(
    private val inputActive: Boolean,
    private val settings: LauncherSettings,
    private val editMode: MutableState<Boolean>,
    private val sys: SystemOps,
    private val openFolderId: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val folderClosing: MutableState<Boolean>,
    private val folderAnimJob: MutableState<Job?>,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
    private val viewport: MutableState<ViewportState>,
    private val widgets: MutableState<List<WidgetData>>,
    private val notifications: Map<String, List<NotifyMessage>>,
    private val autoHideIds: MutableState<Set<String>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val autoHideAnim: MutableState<Boolean>,
    private val guides: MutableState<List<AlignGuide>>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val eventEditTrigger: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val placement: MutableState<PlacementPayload?>,
    private val viewportAnimJob: MutableState<Job?>,
) {
    // Suspends inside detectTapGestures, which keeps handling taps until the pointer-input
    // coroutine is cancelled.
    suspend operator fun invoke(scope: PointerInputScope) {
        // When input is inactive, nothing is registered and no taps are handled.
        if (!inputActive) return
        val doubleTapLock = settings.doubleTapLock
        // Lock takes priority over home. With both settings on and edit mode off, lock is active
        // and home is not. In edit mode both are off.
        val doubleTapLockActive = doubleTapLock && !editMode.value
        val doubleTapHomeActive = (settings.doubleTapHome) && !editMode.value && !doubleTapLockActive

        // When neither mode applies, onDoubleTap is null, and detectTapGestures then fires onTap
        // without waiting to see whether a second tap follows. CanvasGridTapHome gets
        // doubleTapLockActive as its first argument to tell lock from home.
        scope.detectTapGestures(
            onDoubleTap = if (doubleTapLockActive || doubleTapHomeActive) CanvasGridTapHome(
                doubleTapLockActive, sys, openFolderId, coroutineScope, folderClosing, folderAnimJob,
                folderAnim, viewport, scope, widgets, editMode, notifications,
                autoHideIds, dockBars, autoHideAnim, guides,
                batchSelectedIds, selectedId, selectedChildId,
                eventEditTrigger, propertyOpen, exitingWidgets,
                recycleBin, widgetPinchDir, widgetPinchBaseW,
                widgetPinchBaseH, enteringId, dropTargetId,
                selectedBarId, selectedDockItem, placement, viewportAnimJob,
            ) else null,
            onTap = CanvasGridTapSelect(
                viewport, scope, widgets, editMode, notifications, openFolderId, coroutineScope,
                folderClosing, folderAnimJob, folderAnim, selectedId,
                selectedDockItem, batchSelectedIds, propertyOpen,
                autoHideIds, dockBars, autoHideAnim, guides,
                selectedChildId, eventEditTrigger, exitingWidgets,
                recycleBin, widgetPinchDir, widgetPinchBaseW,
                widgetPinchBaseH, enteringId, dropTargetId,
                selectedBarId, placement,
            ),
        )
    }
}

/**
 * 命中测试：从列表末尾（最上层）往前找第一个包含该屏幕位置的顶层组件。
 * 非编辑模式下只考虑当日可见的组件。
 */
internal fun hitWidget(
    viewport: MutableState<ViewportState>,
    scope: PointerInputScope,
    widgets: MutableState<List<WidgetData>>,
    editMode: MutableState<Boolean>,
    notifications: Map<String, List<NotifyMessage>>,
    position: Offset,
): WidgetData? {
    // The centre comes from the pointer-input area's size, matching the half-width/half-height
    // centre used when drawing.
    val center = Offset(scope.size.width / 2f, scope.size.height / 2f)
    val world = screenToWorld(viewport.value, position, center)

    // Both bounds are inclusive, so a point on a shared edge goes to the widget later in the list.
    // Widgets with a parentShapeId never match. The result is null when nothing contains the
    // point.
    return widgets.value
        .asReversed()
        .firstOrNull { widget ->
            (editMode.value || widgetDailyVisible(notifications, widget)) &&
            widget.parentShapeId == null &&
                world.x in widget.x..(widget.x + widget.width) &&
                world.y in widget.y..(widget.y + widget.height)
        }
}
