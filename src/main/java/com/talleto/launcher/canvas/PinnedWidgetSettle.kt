/*
 * Finishes a pinned-widget drag on release by handing the dragged ids and the shared editor states
 * to settleWidgets, then clearing the drag. Because it is a () -> Unit, an instance can be passed
 * directly as a drag-end callback. Order matters here: settleWidgets receives the ids before
 * draggingIds is emptied.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/**
 * 松手：落定被拖动的组件，并清除拖动状态与对齐辅助线。
 */
internal class PinnedWidgetSettle(
    private val draggingIds: MutableState<Set<String>>,
    private val dropTargetId: MutableState<String>,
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
    private val openFolderId: MutableState<String>,
    private val editMode: MutableState<Boolean>,
    private val selectedBarId: MutableState<String>,
    private val selectedDockItem: MutableState<String>,
    private val placement: MutableState<com.talleto.launcher.data.PlacementPayload>,
    private val density: Density,
    private val viewport: MutableState<ViewportState>,
    private val settings: LauncherSettings
) : () -> Unit {
    override fun invoke() {
        // draggingIds.value is read at call time, so settleWidgets gets the set as it stood at
        // release. Only the value is passed here, not the state itself, and the state stays
        // populated until settleWidgets returns.
        settleWidgets(
            dropTargetId, widgets, dockBars, guides,
            batchSelectedIds, selectedId, selectedChildId, eventEditTrigger,
            propertyOpen, exitingWidgets, recycleBin,
            widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH,
            enteringId, openFolderId, editMode,
            selectedBarId, selectedDockItem, placement,
            density, viewport, settings, draggingIds.value
        )
        // This is cleared only after settling, because clearing it first would hand settleWidgets
        // an empty set.
        draggingIds.value = emptySet()
        // The guides are reset after settleWidgets as well, so no alignment lines from the drag
        // remain, including any that settleWidgets itself may have set.
        guides.value = emptyList()
    }
}
