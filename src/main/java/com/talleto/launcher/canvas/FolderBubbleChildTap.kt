package com.talleto.launcher.canvas

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.notify.NotificationHub

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** 文件夹弹窗内点击子项：收起弹窗、清除该包通知，再按 "TAP" 执行子项动作。 */
internal class FolderBubbleChildTap(
    private val context: Context, private val widgets: MutableState<List<WidgetData>>, private val dockBars: MutableState<List<DockBarData>>,
    private val exiting: MutableState<List<WidgetData>>, private val recycle: MutableState<List<RecycleBinEntry>>, private val pinchDir: MutableState<Int>,
    private val pinchBaseW: MutableState<Float>, private val pinchBaseH: MutableState<Float>, private val entering: MutableState<String>,
    private val openFolderId: MutableState<String>, private val folderClosing: MutableState<Boolean>, private val folderAnimJob: MutableState<Job?>,
    private val sys: SystemOps, private val folderAnim: Animatable<Float, AnimationVector1D>, private val selId: MutableState<String>,
    private val selChild: MutableState<String>, private val eventEdit: MutableState<String>, private val propertyOpen: MutableState<Boolean>,
    private val autoHideIds: MutableState<Set<String>>, private val autoHideAnim: MutableState<Boolean>, private val editMode: MutableState<Boolean>,
    private val alignGuides: MutableState<List<AlignGuide>>, private val drawerOpen: MutableState<Boolean>, private val drawerProgress: Animatable<Float, AnimationVector1D>,
    private val drawerSettled: MutableState<Boolean>, private val contactsOpen: MutableState<Boolean>, private val contactsProgress: Animatable<Float, AnimationVector1D>,
    private val contactsSettled: MutableState<Boolean>, private val dropTargetId: MutableState<String>, private val viewport: MutableState<ViewportState>,
    private val viewportAnimJob: MutableState<Job?>, private val repoOpen: MutableState<Boolean>, private val searchOverlayId: MutableState<String>,
    private val selBarId: MutableState<String>, private val selDockItem: MutableState<String>, private val placement: MutableState<PlacementPayload>,
    private val showAnimIds: MutableState<Set<String>>, private val recycleOpen: MutableState<Boolean>, private val scope: CoroutineScope,
    private val settingsOpen: MutableState<Boolean>, private val batchIds: MutableState<Set<String>>, private val volumePanelOpen: MutableState<Boolean>,
    private val contactsAuthorized: MutableState<Boolean>, private val contactsPanelEnabled: MutableState<Boolean>, private val contacts: MutableState<List<ContactInfo>>,
    private val contactsPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
) : (WidgetData) -> Unit {
    // Each tap on a child runs three steps in order: close the folder, clear that package's
    // notifications, then run the child's action.
    override fun invoke(child: WidgetData) {
        // Closing is started before the child's action runs, and the action then gets the same
        // openFolderId state.
        closeFolder(scope, openFolderId, folderClosing, folderAnimJob, folderAnim)
        // A child with no packageName clears no notifications, but its action below still runs.
        child.packageName?.let { NotificationHub.clearPackage(it) }
        // The child is passed with the trigger "TAP". All other arguments are the shared canvas
        // state this class holds, forwarded unchanged.
        performWidgetAction(
            widgets, sys, context, autoHideIds, editMode, dockBars, autoHideAnim, alignGuides, batchIds,
            selId, selChild, eventEdit, propertyOpen, exiting,
            recycle, pinchDir, pinchBaseW, pinchBaseH, entering, dropTargetId, openFolderId, selBarId, selDockItem,
            placement, searchOverlayId, settingsOpen, recycleOpen,
            scope, drawerOpen, drawerProgress, drawerSettled, contactsPermLauncher,
            contactsOpen, contactsPanelEnabled, contactsAuthorized, contacts, contactsProgress, contactsSettled, viewport, viewportAnimJob,
            repoOpen, volumePanelOpen, showAnimIds, child.id, "TAP"
        )
    }
}
