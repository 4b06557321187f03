/*
 * Handles a chosen item inside a dock bar as a two-argument callback that takes the bar and the
 * item. In edit mode the item becomes the only selection and the property panel opens. Outside
 * edit mode, an item with a long-press event hands off to performWidgetAction, and any other item
 * becomes the dock shortcut target. The constructor only keeps references to Compose state and
 * helpers, most of which are forwarded unchanged to performWidgetAction.
 */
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Each MutableState is held by reference, so a write made here is seen by every other holder of
 * the same state object. Most of these fields are only passed on to performWidgetAction; a few,
 * such as shortcutMenuId and dockShortcutTarget, are written directly.
 */
internal class DockBarItemSelect(
    private val editMode: MutableState<Boolean>,
    private val selectedDockItem: MutableState<String?>,
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val propertyOpen: MutableState<Boolean>,
    private val sys: SystemOps,
    private val context: Context,
    private val autoHideIds: MutableState<Set<String>>,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val autoHideAnim: MutableState<Boolean>,
    private val guides: MutableState<List<AlignGuide>>,
    private val eventEditTrigger: MutableState<String?>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val openFolderId: MutableState<String?>,
    private val placement: MutableState<PlacementPayload?>,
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
    private val showAnimIds: MutableState<Set<String>>,
    private val shortcutMenuId: MutableState<String?>,
    private val dockShortcutTarget: MutableState<WidgetData?>
) : Function2<DockBarData, WidgetData, Unit> {
    // Chooses one of three outcomes by checking two things in order: first edit mode, then whether
    // the item has a long-press event.
    override fun invoke(bar: DockBarData, item: WidgetData) {
                                    // Edit mode is checked first, so an item that has a long-press
                                    // event is still only selected while editing and its action
                                    // does not run.
                                    if (editMode.value) {
                                        // The dock item becomes the only selection, and the canvas
                                        // widget, child, bar and batch selections are cleared so
                                        // two selections are never active at once. Example: with
                                        // widget w1 selected and batch {w2, w3}, selecting dock
                                        // item d1 leaves selectedDockItem = d1, selectedId = null
                                        // and batchSelectedIds empty.
                                        selectedDockItem.value = item.id
                                        selectedId.value = null
                                        selectedChildId.value = null
                                        selectedBarId.value = null
                                        batchSelectedIds.value = emptySet()
                                        // The property panel opens in the same step, so one
                                        // selection in edit mode both picks the item and shows its
                                        // properties.
                                        propertyOpen.value = true
                                    } else {
                                        // A null events object and an events object with no
                                        // longPress both take the shortcut branch below.
                                        if (item.events?.longPress != null) {
                                            // Passes this item's id and the trigger kind
                                            // LONG_PRESS together with all the shared state. The
                                            // arguments are named, so their order here does not
                                            // have to match the parameter list.
                                            performWidgetAction(
                                                sys = sys,
                                                context = context,
                                                autoHideIds = autoHideIds,
                                                editMode = editMode,
                                                widgets = widgets,
                                                dockBars = dockBars,
                                                autoHideAnim = autoHideAnim,
                                                guides = guides,
                                                batchSelectedIds = batchSelectedIds,
                                                selectedId = selectedId,
                                                selectedChildId = selectedChildId,
                                                eventEditTrigger = eventEditTrigger,
                                                propertyOpen = propertyOpen,
                                                exitingWidgets = exitingWidgets,
                                                recycleBin = recycleBin,
                                                widgetPinchDir = widgetPinchDir,
                                                widgetPinchBaseW = widgetPinchBaseW,
                                                widgetPinchBaseH = widgetPinchBaseH,
                                                enteringId = enteringId,
                                                dropTargetId = dropTargetId,
                                                openFolderId = openFolderId,
                                                selectedBarId = selectedBarId,
                                                selectedDockItem = selectedDockItem,
                                                placement = placement,
                                                searchOverlayId = searchOverlayId,
                                                settingsOpen = settingsOpen,
                                                recycleOpen = recycleOpen,
                                                scope = scope,
                                                drawerOpen = drawerOpen,
                                                drawerProgress = drawerProgress,
                                                drawerSettled = drawerSettled,
                                                contactsPermLauncher = contactsPermLauncher,
                                                contactsOpen = contactsOpen,
                                                contactsPanelEnabled = contactsPanelEnabled,
                                                contactsAuthorized = contactsAuthorized,
                                                contacts = contacts,
                                                contactsProgress = contactsProgress,
                                                contactsSettled = contactsSettled,
                                                viewport = viewport,
                                                viewportAnimJob = viewportAnimJob,
                                                repoOpen = repoOpen,
                                                volumePanelOpen = volumePanelOpen,
                                                showAnimIds = showAnimIds,
                                                targetWidgetId = item.id,
                                                triggerKind = "LONG_PRESS"
                                            )
                                        } else {
                                            // Clears shortcutMenuId before setting the target, so
                                            // an earlier shortcut menu id does not stay set
                                            // alongside the new dock target.
                                            shortcutMenuId.value = null
                                            // Stores the whole item rather than just its id, so
                                            // whatever reads dockShortcutTarget gets the item's
                                            // data without looking it up in the dock bars.
                                            dockShortcutTarget.value = item
                                        }
                                    }
                                }
    }
