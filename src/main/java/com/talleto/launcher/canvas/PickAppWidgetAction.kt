/*
 * Finishes adding an app widget the user picked, based on the allocated id and on whether that id
 * is already bound. A negative id ends the pick with a toast. A bound id is placed at once through
 * commitAddTarget. Any other id launches the bind permission screen, and the pick waits in
 * pendingAppWidgetBind. Most parameters are canvas state that is only forwarded to
 * commitAddTarget, so their order must match that function's signature.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.AppWidgetBridge
import com.talleto.launcher.widget.AppWidgetEntry

internal fun bindPickedAppWidget(id: Int, context: Context, bound: Boolean, target: AddTarget?,
    entry: AppWidgetEntry,
    pendingAppWidgetTarget: MutableState<AddTarget?>,
    notificationAuthorized: Boolean,
    permissionHint: MutableState<ComponentPermissionHint?>,
    placement: MutableState<PlacementPayload?>,
    widgets: MutableState<List<WidgetData>>,
    dockBars: MutableState<List<DockBarData>>,
    recycleBin: MutableState<List<RecycleBinEntry>>,
    undoRedo: UndoRedoStack, canUndo: MutableState<Boolean>, canRedo: MutableState<Boolean>,
    density: Density, selectedDockItem: MutableState<String?>,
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
    pendingAppWidgetBind: MutableState<Triple<Int, String, String>?>,
    appWidgetBindLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,) {
                // A negative id means no app widget id was allocated, so the pending target is
                // cleared and nothing is placed.
                if (id < 0) {
                    pendingAppWidgetTarget.value = null
                    Toast.makeText(context, "小组件分配失败", Toast.LENGTH_SHORT).show()
                } else if (bound) {
                    // The id is already bound, so no permission screen is needed. The id and the
                    // entry's label go into an APPWIDGET placement payload for target.
                    commitAddTarget(context, notificationAuthorized, permissionHint, placement, widgets,
                        dockBars, recycleBin, undoRedo,
                        canUndo, canRedo, density, selectedDockItem, view, selectedId,
                        selectedChildId, guides, batchSelectedIds, eventEditTrigger,
                        propertyOpen, exitingWidgets, widgetPinchDir, widgetPinchBaseW,
                        widgetPinchBaseH, enteringId, dropTargetId, openFolderId,
                        editMode, selectedBarId, target, PlacementPayload(
                            WidgetType.APPWIDGET, appWidgetId = id,
                            appWidgetLabel = entry.label))
                } else {
                    // This is set before the launch so the id, provider and label are held while
                    // the bind screen is open.
                    pendingAppWidgetBind.value = Triple(id, entry.provider, entry.label)
                    // launch can throw, for example when no activity handles the intent.
                    // runCatching turns that into the cleanup below instead of a crash.
                    runCatching {
                        appWidgetBindLauncher.launch(
                            AppWidgetBridge.bindIntent(id, entry.provider))
                    }.onFailure {
                        // This clears the pending state set above and passes the unused id to
                        // AppWidgetBridge.release, so a failed launch leaves no pick waiting.
                        pendingAppWidgetBind.value = null
                        pendingAppWidgetTarget.value = null
                        AppWidgetBridge.release(id)
                        Toast.makeText(context, "无法打开小组件授权页", Toast.LENGTH_SHORT).show()
                    }
                }
}
