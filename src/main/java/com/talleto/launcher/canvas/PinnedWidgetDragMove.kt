/*
 * Turns one drag step of pinned widgets from screen pixels into canvas units and forwards it to
 * moveWidgetsBy. The instance is itself an (Offset) -> Unit, so it can be handed straight to a
 * drag callback. It captures the shared editor states once at construction and passes them through
 * unchanged on every step, together with the current set of dragged ids.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/**
 * pinned 子件拖动跟手：屏幕位移 ÷ 视口缩放 = 画布位移。
 */
internal class PinnedWidgetDragMove(
    private val viewport: MutableState<ViewportState>,
    private val draggingIds: MutableState<Set<String>>,
    private val density: Density,
    private val settings: LauncherSettings,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val guides: MutableState<List<AlignGuide>>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val selectedId: MutableState<String>,
    private val selectedChildId: MutableState<String>,
    private val eventEditTrigger: MutableState<String>,
    private val propertyOpen: MutableState<Boolean>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String>,
    private val dropTargetId: MutableState<String>,
    private val openFolderId: MutableState<String>,
    private val editMode: MutableState<Boolean>,
    private val selectedBarId: MutableState<String>,
    private val selectedDockItem: MutableState<String>,
    private val placement: MutableState<com.talleto.launcher.data.PlacementPayload>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        val vs = viewport.value
        // The scale is floored at 0.05 so a zero or tiny zoom cannot divide by zero or inflate the
        // delta without limit. At scale 0.5, a 10 px move becomes 20 canvas units; at scale 0, the
        // same 10 px move becomes 200 rather than infinity.
        val s = vs.scale.coerceAtLeast(0.05f)
        // Both axes are divided by the same scale. draggingIds is passed twice: once as the state
        // and once as a snapshot of its value read now, which fixes the set of widgets this step
        // works on.
        moveWidgetsBy(
            density, viewport, settings, widgets, dockBars, guides,
            batchSelectedIds, selectedId, selectedChildId, eventEditTrigger,
            propertyOpen, exitingWidgets, recycleBin,
            widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH,
            enteringId, dropTargetId, openFolderId, editMode,
            selectedBarId, selectedDockItem, placement,
            draggingIds, draggingIds.value,
            Offset(offset.x / s, offset.y / s)
        )
    }
}
