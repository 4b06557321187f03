/*
 * Top-level helpers for the launcher canvas screen that take the screen's Compose state holders as
 * parameters and mutate them directly rather than owning any state. A widget action resolves a
 * widget id to its current data and delegates to the standalone action handler. Importing a layout
 * first clears every transient editing state, then frees app widget host ids the new layout drops,
 * swaps in the imported canvas and dock, wipes undo history and recenters the viewport. Skin
 * export builds a dated file name, remembers it and launches the save flow. App widget picking
 * allocates a host id on the IO dispatcher, then returns to the main thread to bind and place it.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.CanvasLayout
import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.AppWidgetBridge
import com.talleto.launcher.widget.AppWidgetEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun LauncherCanvasScreen_performWidgetAction(widgets: MutableState<List<WidgetData>>, ops: SystemOps, context: Context, selectedIds: MutableState<Set<String>>, propertyOpen: MutableState<Boolean>, dockBars: MutableState<List<DockBarData>>, editMode: MutableState<Boolean>, guides: MutableState<List<AlignGuide>>, batchSelectedIds: MutableState<Set<String>>, selectedId: MutableState<String>, selectedChildId: MutableState<String>, selectedDockItem: MutableState<String>, canUndo: MutableState<Boolean>, exitingWidgets: MutableState<List<WidgetData>>, recycleBin: MutableState<List<RecycleBinEntry>>, widgetPinchDir: MutableState<Int>, widgetPinchBaseW: MutableState<Float>, widgetPinchBaseH: MutableState<Float>, enteringId: MutableState<String>, dropTargetId: MutableState<String>, openFolderId: MutableState<String>, eventEditTrigger: MutableState<String?>, selectedBarId: MutableState<String>, placement: MutableState<PlacementPayload?>, notice: MutableState<String?>, canRedo: MutableState<Boolean>, menuOpen: MutableState<Boolean>, scope: CoroutineScope, wallpaperOpen: MutableState<Boolean>, zoomAnim: Animatable<Float, AnimationVector1D>, loading: MutableState<Boolean>, pickerLauncher: ManagedActivityResultLauncher<String, Boolean>, exporting: MutableState<Boolean>, importing: MutableState<Boolean>, resetting: MutableState<Boolean>, contacts: MutableState<List<ContactInfo>>, panAnim: Animatable<Float, AnimationVector1D>, snapping: MutableState<Boolean>, viewport: MutableState<ViewportState>, homeJob: MutableState<Job?>, confirmOpen: MutableState<Boolean>, dirty: MutableState<Boolean>, lockedIds: MutableState<Set<String>>, widgetId: String, action: String) {
    // The widget is looked up in the current canvas list only, so dock items are never matched
    // here; an id that no longer exists (for example, one deleted before the action ran) makes the
    // call a silent no-op.
    val data = widgets.value.firstOrNull { it.id == widgetId } ?: return
    // Everything is forwarded unchanged except the id, which is replaced by the resolved widget,
    // so the standalone handler always receives a widget that was present at call time.
    performStandaloneAction(ops = ops, context = context, selectedIds = selectedIds, propertyOpen = propertyOpen, widgets = widgets, dockBars = dockBars, editMode = editMode, guides = guides, batchSelectedIds = batchSelectedIds, selectedId = selectedId, selectedChildId = selectedChildId, selectedDockItem = selectedDockItem, canUndo = canUndo, exitingWidgets = exitingWidgets, recycleBin = recycleBin, widgetPinchDir = widgetPinchDir, widgetPinchBaseW = widgetPinchBaseW, widgetPinchBaseH = widgetPinchBaseH, enteringId = enteringId, dropTargetId = dropTargetId, openFolderId = openFolderId, eventEditTrigger = eventEditTrigger, selectedBarId = selectedBarId, placement = placement, notice = notice, canRedo = canRedo, menuOpen = menuOpen, scope = scope, wallpaperOpen = wallpaperOpen, zoomAnim = zoomAnim, loading = loading, pickerLauncher = pickerLauncher, exporting = exporting, importing = importing, resetting = resetting, contacts = contacts, panAnim = panAnim, snapping = snapping, viewport = viewport, homeJob = homeJob, confirmOpen = confirmOpen, dirty = dirty, lockedIds = lockedIds, widget = data, action = action)
}

private fun LauncherCanvasScreen_importLayout(importing: MutableState<Boolean>, undoRedo: UndoRedoStack, snapshot: MutableState<LayoutSnapshot?>, editMode: MutableState<Boolean>, selectedId: MutableState<String>, selectedChildId: MutableState<String>, selectedDockItem: MutableState<String>, selectedBarId: MutableState<String>, batchSelectedIds: MutableState<Set<String>>, batchMode: MutableState<Boolean>, renameTarget: MutableState<Pair<String, String>?>, eventEditTrigger: MutableState<String?>, marqueeActive: MutableState<Boolean>, marquee: MutableState<MarqueeRect?>, selectedIds: MutableState<Set<String>>, dropTargetId: MutableState<String>, guides: MutableState<List<AlignGuide>>, propertyOpen: MutableState<Boolean>, enteringId: MutableState<String>, openFolderId: MutableState<String>, pinchId: MutableState<String>, exitingId: MutableState<String>, moveTarget: MutableState<Pair<String, String>?>, notice: MutableState<String?>, pendingId: MutableState<String>, menuOpen: MutableState<Boolean>, scope: CoroutineScope, dialogId: MutableState<String>, wallpaperOpen: MutableState<Boolean>, homeJob: MutableState<Job?>, zoomAnim: Animatable<Float, AnimationVector1D>, dragSource: MutableState<String?>, hoverWidget: MutableState<WidgetData?>, hoverId: MutableState<String?>, widgets: MutableState<List<WidgetData>>, dockBars: MutableState<List<DockBarData>>, exitingWidgets: MutableState<List<WidgetData>>, editTarget: MutableState<String?>, canUndo: MutableState<Boolean>, canRedo: MutableState<Boolean>, viewport: MutableState<ViewportState>, ops: SystemOps, goHomeJob: MutableState<Job?>, layout: CanvasLayout) {
    // The importing flag and the pending snapshot are cleared before anything else, so the screen
    // leaves its import state even though the content swap happens further down.
    importing.value = false
    snapshot.value = null
    // Leaving edit mode first clears selections, guides, menus and dialogs, so nothing still
    // points at widget ids that the import is about to remove.
    exitEditMode(editMode, selectedId, selectedChildId, selectedDockItem, selectedBarId, batchSelectedIds, batchMode, renameTarget, eventEditTrigger, marqueeActive, marquee, selectedIds, dropTargetId, guides, propertyOpen, enteringId, openFolderId, pinchId, exitingId, moveTarget, notice, pendingId, menuOpen, scope, dialogId, wallpaperOpen, homeJob, zoomAnim)
    // Drag and hover state is not covered by the exit-edit-mode helper and must be dropped
    // separately, or a stale hover could refer to a widget that no longer exists.
    dragSource.value = null
    hoverWidget.value = null
    hoverId.value = null
    // The kept-id set joins the canvas widget ids that survive the orphan filter and every dock
    // item id. An app widget that moves from the canvas to a dock bar in the imported layout
    // therefore keeps its host id.
    val layoutIds = layout.widgets.map { it.id }.toSet()
    val importedIds = layout.widgets.filter { it.parentShapeId == null || it.parentShapeId in layoutIds }.map { it.id }.toSet() + layout.dockBars.flatMap { it.items }.map { it.id }.toSet()
    // Both canvas widgets and dock items are scanned, because app widgets can live in either
    // place. For example, a current APPWIDGET "a" with appWidgetId 7 that is absent from the
    // import gets release(7).
    val allWidgets = widgets.value + dockBars.value.flatMap { it.items }
    // Free host ids of app widgets that the imported layout no longer contains
    allWidgets.filter { it.type == WidgetType.APPWIDGET && it.id !in importedIds }.forEach { AppWidgetBridge.release(it.appWidgetId) }
    // Only top-level canvas widget ids count as valid parents here. Dock item ids are excluded, so
    // a child pointing at a dock item is treated as orphaned.
    val ids = layout.widgets.map { it.id }.toSet()
    // Drop children whose parent shape is missing from the imported layout
    widgets.value = layout.widgets.filter { it.parentShapeId == null || it.parentShapeId in ids }
    // Dock bars are taken from the layout as they are, with no filtering.
    dockBars.value = layout.dockBars
    // Exit animations queued for the old layout are discarded, so they do not play over the
    // imported content.
    exitingWidgets.value = emptyList()
    editTarget.value = null
    // History is wiped because undo entries describe the replaced layout; undoing after an import
    // would otherwise restore widgets whose host ids were just released.
    undoRedo.clear()
    // The canUndo and canRedo flags are read back from the cleared stack, keeping the toolbar in
    // step with it.
    refreshUndoStates(undoRedo, canUndo, canRedo)
    // The viewport is moved back to its home position so the imported layout is seen from a known
    // place; goHomeJob lets the helper track the running move.
    goHome(viewport, ops, scope, goHomeJob)
}

/**
 * Returns the base name, without extension, that the export launcher stored last.
 */
private fun LauncherCanvasScreen_skinExportName(skinExportName: MutableState<String>): String = skinExportName.value

internal fun LauncherCanvasScreen_launchExportSkin(exportSkinLauncher: ManagedActivityResultLauncher<String, Uri?>, skinExportName: MutableState<String>) {
    // The date stamp uses a fixed locale rather than the device default, so the year-month-day
    // part of the name has the same form on every device.
    val nowDate = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
    // The name is a fixed prefix joined to the date by an underscore; two exports on the same day
    // produce the same suggested name.
    val fileName = "无疆桌面皮肤_$nowDate"
    // The base name is stored before launching so the result callback can still read it after the
    // save screen returns.
    skinExportName.value = fileName
    // Only the launch input carries the .zmskin extension; the stored name stays without it.
    exportSkinLauncher.launch("$fileName.zmskin")
}
