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

// 文件夹泡泡子项点击处理：编辑模式下不响应；否则收起 dock 文件夹泡泡，
// 清除该子项应用的通知，再以 TAP 方式执行子项的独立动作。
internal class FolderBubbleChildTapHandler(
    private val editMode: MutableState<Boolean>,
    private val dockFolderOpenId: MutableState<String?>,
    private val sys: SystemOps,
    private val context: Context,
    private val autoHideIds: MutableState<Set<String>>,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val autoHideAnim: MutableState<Boolean>,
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
    private val openFolderId: MutableState<String?>,
    private val selectedBarId: MutableState<String>,
    private val selectedDockItem: MutableState<String>,
    private val placement: MutableState<PlacementPayload>,
    private val searchOverlayId: MutableState<String?>,
    private val settingsOpen: MutableState<Boolean>,
    private val recycleOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val drawerOpen: MutableState<Boolean>,
    private val drawerProgress: Animatable<Float, AnimationVector1D>,
    private val drawerSettled: MutableState<Boolean>,
    private val contactsPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val contactsOpen: MutableState<Boolean>,
    private val contactsPanelEnabled: MutableState<Boolean>,
    private val contactsAuthorized: MutableState<Boolean>,
    private val contacts: MutableState<List<ContactInfo>>,
    private val contactsProgress: Animatable<Float, AnimationVector1D>,
    private val contactsSettled: MutableState<Boolean>,
    private val viewport: MutableState<ViewportState>,
    private val viewportAnimJob: MutableState<Job?>,
    private val repoOpen: MutableState<Boolean>,
    private val volumePanelOpen: MutableState<Boolean>,
    private val showAnimIds: MutableState<Set<String>>
) : (WidgetData) -> Unit {
    // Taps are ignored in edit mode: the bubble stays open, notifications stay and no action runs.
    override fun invoke(child: WidgetData) {
        if (editMode.value) return
        // The bubble is closed before the action starts, so it stays closed whatever the action
        // goes on to do.
        dockFolderOpenId.value = null
        // A child without a package name skips the notification clear, but its action still runs.
        child.packageName?.let { NotificationHub.clearPackage(it) }
        // The arguments are positional, so their order must match performWidgetAction's
        // parameter list. The child is the target and "TAP" is the trigger; editMode is always
        // false at this point.
        performWidgetAction(
            widgets, sys, context, autoHideIds, editMode, dockBars, autoHideAnim, guides,
            batchSelectedIds, selectedId, selectedChildId, eventEditTrigger, propertyOpen,
            exitingWidgets, recycleBin, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH,
            enteringId, dropTargetId, openFolderId, selectedBarId, selectedDockItem,
            placement, searchOverlayId, settingsOpen, recycleOpen, scope,
            drawerOpen, drawerProgress, drawerSettled,
            contactsPermLauncher, contactsOpen, contactsPanelEnabled, contactsAuthorized,
            contacts, contactsProgress, contactsSettled, viewport, viewportAnimJob,
            repoOpen, volumePanelOpen, showAnimIds,
            child.id, "TAP"
        )
    }
}
