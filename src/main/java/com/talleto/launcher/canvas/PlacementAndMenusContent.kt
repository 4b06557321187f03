package com.talleto.launcher.canvas

import android.content.Context
import android.view.View

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Density

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

import kotlinx.coroutines.CoroutineScope

/**
 * Hosts the edit-time overlays: placement confirmation, widget paste preview and the canvas widget
 * shortcut menu. Each overlay is composed only while its state holder is
 * non-null. The class keeps the state holders, not their values, so every recomposition reads
 * current values.
 */
internal class PlacementAndMenusContent(
    private val placementState: MutableState<PlacementPayload?>,
    private val viewportState: MutableState<ViewportState>,
    private val context: Context,
    private val density: Density,
    private val view: View,
    private val scope: CoroutineScope,
    private val widgetsState: MutableState<List<WidgetData>>,
    private val dockBarsState: MutableState<List<DockBarData>>,
    private val recycleBinState: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndoState: MutableState<Boolean>,
    private val canRedoState: MutableState<Boolean>,
    private val guidesState: MutableState<List<AlignGuide>>,
    private val batchSelectedIdsState: MutableState<Set<String>>,
    private val selectedIdState: MutableState<String?>,
    private val selectedChildIdState: MutableState<String?>,
    private val eventEditTriggerState: MutableState<String?>,
    private val propertyOpenState: MutableState<Boolean>,
    private val exitingWidgetsState: MutableState<List<WidgetData>>,
    private val widgetPinchDirState: MutableState<Int>,
    private val widgetPinchBaseWState: MutableState<Float>,
    private val widgetPinchBaseHState: MutableState<Float>,
    private val enteringIdState: MutableState<String?>,
    private val dropTargetIdState: MutableState<String?>,
    private val openFolderIdState: MutableState<String?>,
    private val editModeState: MutableState<Boolean>,
    private val selectedBarIdState: MutableState<String?>,
    private val selectedDockItemState: MutableState<String?>,
    private val pasteSourceIdState: MutableState<String?>,
    private val shortcutMenuIdState: MutableState<String?>,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
) {
    // The overlays are composed in a fixed order: placement, paste, shortcut menu.
    // Inside a Box, later overlays are drawn above earlier ones, so reordering these blocks
    // changes which one sits on top.
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // ── 放置确认 ──
        placementState.value?.let { ps ->
            PlacementOverlay(
                ps = ps,
                viewport = viewportState.value,
                onMove = PlacementMoveHandler(
                    ps = ps,
                    context = context,
                    density = density,
                    view = view,
                    scope = scope,
                    widgetsState = widgetsState,
                    dockBarsState = dockBarsState,
                    recycleBinState = recycleBinState,
                    undoRedo = undoRedo,
                    canUndoState = canUndoState,
                    canRedoState = canRedoState,
                    guidesState = guidesState,
                    batchSelectedIdsState = batchSelectedIdsState,
                    selectedIdState = selectedIdState,
                    selectedChildIdState = selectedChildIdState,
                    eventEditTriggerState = eventEditTriggerState,
                    propertyOpenState = propertyOpenState,
                    exitingWidgetsState = exitingWidgetsState,
                    widgetPinchDirState = widgetPinchDirState,
                    widgetPinchBaseWState = widgetPinchBaseWState,
                    widgetPinchBaseHState = widgetPinchBaseHState,
                    enteringIdState = enteringIdState,
                    dropTargetIdState = dropTargetIdState,
                    openFolderIdState = openFolderIdState,
                    editModeState = editModeState,
                    selectedBarIdState = selectedBarIdState,
                    selectedDockItemState = selectedDockItemState,
                    placementState = placementState
                ),
                onDismiss = remember(placementState) {
                    // Keyed on the state holder, not on its payload, so the same dismiss handler
                    // survives payload changes. The move handler above is not remembered and is
                    // rebuilt on every recomposition, because it captures the current `ps`.
                    PlacementDismissHandler(placementState = placementState)
                }
            )
        }
        // ── 微件粘贴预览 ──
        pasteSourceIdState.value?.let { srcId ->
            val srcWidget = widgetsState.value.find { it.id == srcId && it.parentShapeId == null }
            // Only top-level widgets (parentShapeId == null) can act as paste sources. If the id
            // names a child or a widget that no longer exists, no preview is shown and
            // pasteSourceIdState is left as it is.
            srcWidget?.let { src ->
                val templateData = remember(src) {
                    // Keyed on `src` alone, so the template is rebuilt when the source widget
                    // changes but not when other entries of widgetsState change.
                    buildPasteTemplate(src, widgetsState.value)
                }
                // `first` is the template for the source widget and `second` holds the templates
                // of its children.
                val template = templateData.first
                val childTemplates = templateData.second
                WidgetPasteOverlay(
                    template = template,
                    childClones = childTemplates,
                    viewport = viewportState.value,
                    onPaste = PasteWidgetAtAction(
                        view, scope, pasteSourceIdState, widgetsState, context, dockBarsState, recycleBinState,
                        undoRedo, canUndoState, canRedoState, enteringIdState, selectedIdState, selectedChildIdState,
                        selectedDockItemState, selectedBarIdState, batchSelectedIdsState,
                    ),
                    onCancel = remember(pasteSourceIdState) { ClearPasteSourceAction(pasteSourceIdState) }
                )
            }
        }
        // 画布微件的快捷菜单
        shortcutMenuIdState.value?.let { cmId ->
            val cmWidget = widgetsState.value.find { it.id == cmId }
            // Unlike the paste lookup, this search has no parentShapeId filter, so child widgets
            // can open a shortcut menu too.
            cmWidget?.let { w ->
                ShortcutMenuOverlay(
                    widget = w,
                    viewport = viewportState,
                    onClose = remember(shortcutMenuIdState) {
                        ClearShortcutMenuAction(shortcutMenuIdState)
                    },
                    onEdit = remember(
                        shortcutMenuIdState, editModeState, selectedDockItemState,
                        batchSelectedIdsState, selectedIdState, w, propertyOpenState
                    ) {
                        // The keys include `w`, so an edited widget produces a fresh close handler
                        // instead of one holding the old WidgetData.
                        OpenWidgetMenuAction(
                            w, shortcutMenuIdState, editModeState, selectedDockItemState,
                            batchSelectedIdsState, selectedIdState, propertyOpenState,
                        )
                    },
                    onEditEvent = remember(
                        shortcutMenuIdState, editModeState, selectedDockItemState,
                        batchSelectedIdsState, selectedIdState, w, propertyOpenState,
                        eventEditTriggerState
                    ) {
                        // Same keys as the close handler, plus eventEditTriggerState, which this
                        // handler also writes.
                        OpenWidgetMenuWithTapAction(
                            w, shortcutMenuIdState, editModeState, selectedDockItemState,
                            batchSelectedIdsState, selectedIdState, propertyOpenState, eventEditTriggerState,
                        )
                    },
                    onDelete = DeleteMenuWidgetAction(
                        shortcutMenuIdState, w, context, scope, folderAnim, widgetsState, dockBarsState,
                        recycleBinState, undoRedo, canUndoState, canRedoState, guidesState, batchSelectedIdsState,
                        selectedIdState, selectedChildIdState, eventEditTriggerState, propertyOpenState,
                        exitingWidgetsState, widgetPinchDirState, widgetPinchBaseWState, widgetPinchBaseHState,
                        enteringIdState, dropTargetIdState, openFolderIdState, editModeState, selectedBarIdState,
                        selectedDockItemState, placementState,
                    )
                )
            }
                // 对应的微件已不存在时关闭菜单
                ?: run { shortcutMenuIdState.value = null }
        }
    }
}
