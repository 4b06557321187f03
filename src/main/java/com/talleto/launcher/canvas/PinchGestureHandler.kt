/*
 * Routes each two-finger gesture frame to the selected widget, the selected dock bar or the canvas
 * viewport. In edit mode with no folder open, a widget or bar gets a session: early frames only
 * add up movement until it passes 16dp, then the gesture is locked into moving or resizing.
 * Session data (live flag, mode, axis lock, base geometry) sits in the injected MutableStates, so
 * it persists between frames. Every other frame pans and zooms the viewport.
 */
package com.talleto.launcher.canvas

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import kotlin.math.abs

internal class PinchGestureHandler(
    private val density: Density,
    private val pointerScope: PointerInputScope,
    private val viewport: MutableState<ViewportState>,
    private val editModeState: MutableState<Boolean>,
    private val openFolderIdState: MutableState<String?>,
    private val selectedIdState: MutableState<String?>,
    private val selectedBarIdState: MutableState<String?>,
    private val widgetPinchLiveState: MutableState<Boolean>,
    private val widgetTwoFingerModeState: MutableState<Int>,
    private val widgetPinchDirState: MutableState<Int>,
    private val widgetTwoFingerPanDistState: MutableState<Float>,
    private val widgetsState: MutableState<List<WidgetData>>,
    private val widgetPinchBaseWState: MutableState<Float>,
    private val widgetPinchBaseHState: MutableState<Float>,
    private val widgetPinchUndoPushedState: MutableState<Boolean>,
    private val dockBarsState: MutableState<List<DockBarData>>,
    private val recycleBinState: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndoState: MutableState<Boolean>,
    private val canRedoState: MutableState<Boolean>,
    private val guidesState: MutableState<List<AlignGuide>>,
    private val batchSelectedIdsState: MutableState<Set<String>>,
    private val selectedChildIdState: MutableState<String?>,
    private val eventEditTriggerState: MutableState<String?>,
    private val propertyOpenState: MutableState<Boolean>,
    private val exitingWidgetsState: MutableState<List<WidgetData>>,
    private val enteringIdState: MutableState<String?>,
    private val dropTargetIdState: MutableState<String?>,
    private val selectedDockItemState: MutableState<String?>,
    private val placementState: MutableState<PlacementPayload?>,
    private val barPinchLiveState: MutableState<Boolean>,
    private val barPinchIdState: MutableState<String?>,
    private val barPinchDirState: MutableState<Int>,
    private val barTwoFingerModeState: MutableState<Int>,
    private val barTwoFingerPanDistState: MutableState<Float>,
    private val barPinchBaseWState: MutableState<Float>,
    private val barPinchBaseHState: MutableState<Float>,
    private val barPinchBaseXState: MutableState<Float>,
    private val barPinchBaseYState: MutableState<Float>,
    private val view: View,
) : Function4<Offset, Offset, Float, PinchAxis?, Unit> {

    // Called once per frame; a null pinchAxis always falls through to the viewport branch, even
    // with something selected.
    override fun invoke(
        centroid: Offset,
        pan: Offset,
        zoom: Float,
        pinchAxis: PinchAxis?,
    ) {
        // Widgets are only edited in edit mode with no folder open; otherwise activeId is null.
        val activeId =
            if (editModeState.value && openFolderIdState.value == null) selectedIdState.value else null
        // A bar is targeted only when no widget is selected, so a selected widget always wins over
        // a selected bar.
        val activeBarId =
            if (editModeState.value && openFolderIdState.value == null && activeId == null) selectedBarIdState.value else null
        if (activeId != null && pinchAxis != null) {
            // First frame of a widget session: reset the mode decision and capture the widget's
            // current size as the fixed base every resize frame measures from. If the widget is
            // missing, the earlier base values remain.
            if (!widgetPinchLiveState.value) {
                widgetPinchLiveState.value = true
                widgetTwoFingerModeState.value = 0
                widgetPinchDirState.value = 0
                widgetTwoFingerPanDistState.value = 0f
                val w = widgetsState.value.firstOrNull { it.id == activeId }
                if (w != null) {
                    widgetPinchBaseWState.value = w.width
                    widgetPinchBaseHState.value = w.height
                }
            }
            // 双指模式：0 未判定，1 平移，2 缩放
            when (widgetTwoFingerModeState.value) {
                1 -> {
                    // Move mode shifts the widget by this frame's pan delta.
                    nudgeWidgetBy(
                        viewport,
                        widgetsState,
                        activeId,
                        pan.x,
                        pan.y,
                    )
                }
                2 -> {
                    // The block reads and reassigns `widgets` from runEdit's receiver.
                    runEdit(
                        widgetsState, dockBarsState, guidesState, batchSelectedIdsState, selectedIdState,
                        selectedChildIdState, eventEditTriggerState, propertyOpenState, exitingWidgetsState,
                        recycleBinState, widgetPinchDirState, widgetPinchBaseWState, widgetPinchBaseHState,
                        enteringIdState, dropTargetIdState, openFolderIdState, editModeState,
                        selectedBarIdState, selectedDockItemState, placementState,
                    ) {
                        val baseW = widgetPinchBaseWState.value.coerceAtLeast(80f)
                        val baseH = widgetPinchBaseHState.value.coerceAtLeast(80f)
                        // If the widget vanished mid-gesture, the list is left unchanged.
                        val idx = widgets.indexOfFirst { it.id == activeId }
                        if (idx < 0) return@runEdit
                        // Size is capped at twice the pointer area in each dimension, with an 80px
                        // floor.
                        val maxW = pointerScope.size.width.toFloat() * 2f
                        val maxH = pointerScope.size.height.toFloat() * 2f
                        var nw = baseW * pinchAxis.scaleX
                        var nh = baseH * pinchAxis.scaleY
                        // The axis is locked on the first resize frame by comparing how far scaleX
                        // and scaleY would move each side, with width winning ties. Example: base
                        // 200×150, scaleX 1.3, scaleY 1.05 gives dw 60 and dh 7.5, so direction 1
                        // (width).
                        if (widgetPinchDirState.value == 0) {
                            val dw = abs(nw - baseW)
                            val dh = abs(nh - baseH)
                            widgetPinchDirState.value = if (dw >= dh) 1 else 2
                        }
                        // Once locked, only one side changes, by the raw separation change rather
                        // than the scale factor, and the other stays at its base. Continuing the
                        // example, relMotionX 50 gives 250×150.
                        nw = when (widgetPinchDirState.value) {
                            1 -> (baseW + pinchAxis.relMotionX).coerceIn(80f, maxW)
                            2 -> baseW.coerceIn(80f, maxW)
                            else -> nw
                        }
                        nh = when (widgetPinchDirState.value) {
                            1 -> baseH.coerceIn(80f, maxH)
                            2 -> (baseH + pinchAxis.relMotionY).coerceIn(80f, maxH)
                            else -> nh
                        }
                        widgets = widgets.toMutableList().also { l ->
                            l[idx] =
                                l[idx].copy(width = nw, height = nh)
                        }
                    }
                }
                else -> {
                    // Undecided mode adds up the pan path length over frames; pinch movement is
                    // the larger of the two axis separation changes, compared against 16dp in
                    // pixels.
                    widgetTwoFingerPanDistState.value += pan.getDistance()
                    val pinchMove = maxOf(abs(pinchAxis.relMotionX), abs(pinchAxis.relMotionY))
                    val thr = with(density) { 16.dp.toPx() }
                    if (pinchMove >= thr || widgetTwoFingerPanDistState.value >= thr) {
                        // Resize is chosen when pinch movement times 1.15 reaches the accumulated
                        // pan. Example: pinch 20px with pan 22px gives 23 ≥ 22, so resize; with
                        // pan 25px, move. The deciding frame itself changes nothing.
                        widgetTwoFingerModeState.value =
                            if (pinchMove * 1.15f >= widgetTwoFingerPanDistState.value) 2 else 1
                        // The layout snapshot is pushed before the gesture's first change, at most
                        // once while the flag stays set, so a single undo reverts the whole move
                        // or resize.
                        if (!widgetPinchUndoPushedState.value) {
                            pushUndoBefore(
                                undoRedo,
                                canUndoState,
                                canRedoState,
                                captureLayoutState(widgetsState, dockBarsState, recycleBinState),
                            )
                            widgetPinchUndoPushedState.value = true
                        }
                    }
                }
            }
        } else if (activeBarId != null && pinchAxis != null) {
            // A bar session restarts when none is live or when the selected bar differs from the
            // one the session was started for.
            if (!barPinchLiveState.value || barPinchIdState.value != activeBarId) {
                val b0 = dockBarsState.value.firstOrNull { it.id == activeBarId }
                if (b0 != null) {
                    // barAutoSize supplies the size used when the bar has no explicit widthPx or
                    // heightPx.
                    val (wi, hi) = barAutoSize(density, b0)
                    barPinchLiveState.value = true
                    barPinchIdState.value = activeBarId
                    barPinchDirState.value = 0
                    barTwoFingerModeState.value = 0
                    barTwoFingerPanDistState.value = 0f
                    barPinchBaseWState.value = b0.widthPx ?: wi
                    barPinchBaseHState.value = b0.heightPx ?: hi
                    // Stored ratios are converted to pixels of the pointer area, e.g. xRatio 0.25
                    // on a 1080px width gives 270px.
                    barPinchBaseXState.value = b0.xRatio * pointerScope.size.width.toFloat()
                    barPinchBaseYState.value = b0.yRatio * pointerScope.size.height.toFloat()
                }
            }
            // Frames act only when the recorded session id matches this bar.
            if (barPinchIdState.value == activeBarId) {
                when (barTwoFingerModeState.value) {
                    1 -> {
                        moveBarBy(
                            view,
                            dockBarsState,
                            density,
                            activeBarId,
                            pan.x,
                            pan.y,
                        )
                    }
                    2 -> {
                        // Bar resize is delegated with the direction lock and the base geometry
                        // captured at session start.
                        pinchResizeBar(
                            density,
                            view,
                            dockBarsState,
                            barPinchDirState,
                            barPinchBaseWState,
                            barPinchBaseHState,
                            barPinchBaseXState,
                            barPinchBaseYState,
                            activeBarId,
                            pinchAxis.scaleX,
                            pinchAxis.scaleY,
                            pinchAxis.relMotionX,
                            pinchAxis.relMotionY,
                        )
                    }
                    else -> {
                        barTwoFingerPanDistState.value += pan.getDistance()
                        val pinchMove = maxOf(abs(pinchAxis.relMotionX), abs(pinchAxis.relMotionY))
                        val thr = with(density) { 16.dp.toPx() }
                        if (pinchMove >= thr || barTwoFingerPanDistState.value >= thr) {
                            barTwoFingerModeState.value =
                                if (pinchMove * 1.15f >= barTwoFingerPanDistState.value) 2 else 1
                            // This reuses the widget's undo-pushed flag, so widget and bar
                            // gestures share one guard.
                            if (!widgetPinchUndoPushedState.value) {
                                pushUndoBefore(
                                    undoRedo,
                                    canUndoState,
                                    canRedoState,
                                    captureLayoutState(widgetsState, dockBarsState, recycleBinState),
                                )
                                widgetPinchUndoPushedState.value = true
                            }
                        }
                    }
                }
            }
        } else {
            // A selection reaching here means pinchAxis was null; ending the session makes the
            // next one recapture its base.
            if (activeId != null) widgetPinchLiveState.value = false
            if (activeBarId != null) {
                // Clearing the id too makes the next bar frame pass the restart check.
                barPinchLiveState.value = false; barPinchIdState.value = null
            }
            // The viewport is transformed about the centroid, with the centre of the pointer area
            // as reference.
            val screenCenter = Offset(
                pointerScope.size.width.toFloat() / 2f,
                pointerScope.size.height.toFloat() / 2f
            )
            viewport.value = viewport.value.transformBy(pan, zoom, centroid, screenCenter)
        }
    }
}
