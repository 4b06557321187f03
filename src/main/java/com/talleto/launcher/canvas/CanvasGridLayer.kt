/*
 * Composes the launcher's full-screen background canvas, which draws the grid and wallpaper and
 * takes the touches that land on empty space. The constructor only collects state, and invoke
 * splits it among three collaborators: canvasGridGestures, CanvasGridTapGesture and the
 * CanvasGridDraw draw callback. Viewport, widgets, editMode, batchSelectedIds, selectedId,
 * selectedDockItem and propertyOpen go to both input handlers, so a change made by one is what the
 * other reads next. Both handlers sit on the same full-size Canvas and see the same pointer
 * stream.
 */
package com.talleto.launcher.canvas

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.notify.NotifyMessage
import com.talleto.launcher.pet.PetController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Keeps no state of its own: every constructor value is passed straight through to a gesture
 * handler or to the draw callback. The MutableState holders belong to the caller, so whatever the
 * handlers write there is visible outside this layer.
 */
internal class CanvasGridLayer(private val inputActive: Boolean, private val settings: LauncherSettings, private val viewport: MutableState<ViewportState>, private val petController: PetController, private val ringState: LongPressRingState, private val view: View, private val widgets: MutableState<List<WidgetData>>, private val editMode: MutableState<Boolean>, private val marquee: MutableState<MarqueeRect?>, private val marqueeHits: MutableState<Set<String>>, private val batchSelectedIds: MutableState<Set<String>>, private val selectedId: MutableState<String?>, private val selectedDockItem: MutableState<String?>, private val propertyOpen: MutableState<Boolean>, private val sys: SystemOps, private val openFolderId: MutableState<String?>, private val scope: CoroutineScope, private val folderClosing: MutableState<Boolean>, private val folderAnimJob: MutableState<Job?>, private val folderAnim: Animatable<Float, AnimationVector1D>, private val notifications: Map<String, List<NotifyMessage>>, private val autoHideIds: MutableState<Set<String>>, private val dockBars: MutableState<List<DockBarData>>, private val autoHideAnim: MutableState<Boolean>, private val guides: MutableState<List<AlignGuide>>, private val selectedChildId: MutableState<String?>, private val eventEditTrigger: MutableState<String?>, private val exitingWidgets: MutableState<List<WidgetData>>, private val recycleBin: MutableState<List<RecycleBinEntry>>, private val widgetPinchDir: MutableState<Int>, private val widgetPinchBaseW: MutableState<Float>, private val widgetPinchBaseH: MutableState<Float>, private val enteringId: MutableState<String?>, private val dropTargetId: MutableState<String?>, private val selectedBarId: MutableState<String?>, private val placement: MutableState<PlacementPayload?>, private val viewportAnimJob: MutableState<Job?>, private val customWallpaper: ImageBitmap?, private val builtinWallpaper: ImageBitmap?, private val skinWallpaper: ImageBitmap?, private val systemWallpaper: ImageBitmap?, private val baseGridSpacingPx: Float, private val gridAlpha: Animatable<Float, AnimationVector1D>, private val dotMinorPx: Float, private val dotMajorRadiusPx: Float) {
    // Called as a composable with the enclosing BoxScope; the Canvas is sized with fillMaxSize, so
    // it covers whatever space the box gives it.
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // 网格层：两层手势处理 + 网格/壁纸绘制
        Canvas(
            Modifier
                .fillMaxSize()
                .pointerInput(inputActive) {
                    // This block is keyed only on inputActive, so edit-mode and selection changes
                    // never restart it. It gets the MutableState holders themselves, so it always
                    // reads and writes their current values rather than values captured when it
                    // started.
                    canvasGridGestures(inputActive, viewport, petController, ringState, view, widgets, editMode, marquee, marqueeHits, batchSelectedIds, selectedId, selectedDockItem, propertyOpen)
                }
                // 编辑态或双击设置变化时重启点击处理
                .pointerInput(
                    inputActive,
                    editMode.value,
                    settings.doubleTapLock,
                    settings.doubleTapHome,
                ) {
                    // A fresh CanvasGridTapGesture is built every time this block starts and is
                    // run at once against the PointerInputScope. Because doubleTapLock and
                    // doubleTapHome are among the keys, toggling either one rebuilds the handler.
                    // A change to any other settings field does not restart this block.
                    CanvasGridTapGesture(inputActive, settings, editMode, sys, openFolderId, scope, folderClosing, folderAnimJob, folderAnim, viewport, widgets, notifications, autoHideIds, dockBars, autoHideAnim, guides, batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen, exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH, enteringId, dropTargetId, selectedBarId, selectedDockItem, placement, viewportAnimJob)(this)
                },
            onDraw = CanvasGridDraw(viewport, settings, customWallpaper, builtinWallpaper, skinWallpaper, systemWallpaper, baseGridSpacingPx, gridAlpha, dotMinorPx, dotMajorRadiusPx)
        )
    }
}
