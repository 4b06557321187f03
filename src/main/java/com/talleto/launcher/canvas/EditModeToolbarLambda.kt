/*
 * Shows the edit-mode toolbar at the centre-right edge of the enclosing Box while edit mode is on,
 * and hides it with a slide and fade when edit mode is off. The class is built once with the
 * canvas's shared MutableState holders, the undo/redo stack, a coroutine scope, the folder
 * Animatable, the Context and the Density. Each composition hands all of these unchanged to
 * EditModeToolbarContent. Because holders rather than plain values are passed, any write the
 * toolbar content makes is seen by every other reader of the same holder.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Stores its constructor arguments only to forward them, keeping none of its own state. The call
 * below names every argument, so the constructor's order does not have to match
 * EditModeToolbarContent's parameter order. Every holder goes through as the same object, not as a
 * copy of its value.
 */
internal class EditModeToolbarLambda(
    private val editModeDelegate: MutableState<Boolean>,
    private val guideStep: MutableState<Int>,
    private val guideTargets: SnapshotStateMap<Int, Rect>,
    private val settingsOpen: MutableState<Boolean>,
    private val multiSelectModeDelegate: MutableState<Boolean>,
    private val alignMenuOpenDelegate: MutableState<Boolean>,
    private val selectedIdDelegate: MutableState<String?>,
    private val selectedDockItemDelegate: MutableState<String?>,
    private val selectedBarIdDelegate: MutableState<String?>,
    private val propertyOpenDelegate: MutableState<Boolean>,
    private val batchSelectedIdsDelegate: MutableState<Set<String>>,
    private val hidePickForDelegate: MutableState<Pair<String, String>?>,
    private val selectedChildIdDelegate: MutableState<String?>,
    private val recycleOpen: MutableState<Boolean>,
    private val canUndoDelegate: MutableState<Boolean>,
    private val undoRedo: UndoRedoStack,
    private val widgetsDelegate: MutableState<List<WidgetData>>,
    private val dockBarsDelegate: MutableState<List<DockBarData>>,
    private val recycleBinDelegate: MutableState<List<RecycleBinEntry>>,
    private val scope: CoroutineScope,
    private val exitingWidgetsDelegate: MutableState<List<WidgetData>>,
    private val enteringIdDelegate: MutableState<String?>,
    private val launchingIdDelegate: MutableState<String?>,
    private val context: Context,
    private val eventEditTriggerDelegate: MutableState<String?>,
    private val shapeChildPickerForDelegate: MutableState<String?>,
    private val openFolderIdDelegate: MutableState<String?>,
    private val folderAnim: Animatable<Float, AnimationVector1D>,
    private val propertySessionSnapshotDelegate: MutableState<LayoutSnapshot?>,
    private val canRedoDelegate: MutableState<Boolean>,
    private val dockFolderAddForDelegate: MutableState<Pair<String, String>?>,
    private val dockPickerBarIdDelegate: MutableState<String?>,
    private val folderAddTargetIdDelegate: MutableState<String?>,
    private val density: Density,
    private val repoOpenDelegate: MutableState<Boolean>,
    private val guidesDelegate: MutableState<List<AlignGuide>>,
    private val widgetPinchDirDelegate: MutableState<Int>,
    private val widgetPinchBaseWDelegate: MutableState<Float>,
    private val widgetPinchBaseHDelegate: MutableState<Float>,
    private val dropTargetIdDelegate: MutableState<String?>,
    private val placementDelegate: MutableState<PlacementPayload?>,
    private val pasteSourceIdDelegate: MutableState<String?>,
    private val marqueeDelegate: MutableState<MarqueeRect?>,
    private val marqueeHitsDelegate: MutableState<Set<String>>,
    private val barPropertyIdDelegate: MutableState<String?>,
    private val dockFolderOpenIdDelegate: MutableState<String?>,
    private val resizingIdDelegate: MutableState<String?>,
    private val dockLayoutActiveDelegate: MutableState<Boolean>,
    private val folderClosingDelegate: MutableState<Boolean>,
    private val folderAnimJobDelegate: MutableState<Job?>,
) {
    // Must be called from inside a Box's content lambda, because the alignment modifier needs a
    // BoxScope receiver. Calling it as boxScope-qualified `invoke` keeps the class usable where a
    // composable taking a BoxScope is expected.
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        // Reading through `by` inside this composable subscribes it to editModeDelegate, so
        // flipping that state recomposes here and starts the enter or exit transition. The enter
        // runs for 240 ms from an offset equal to the toolbar's full width, for example 56 px
        // right for a 56 px wide bar; the exit runs for 200 ms.
        val editMode by editModeDelegate
        // 编辑工具条：从右侧滑入
        AnimatedVisibility(
            visible = editMode,
            modifier = with(boxScope) { Modifier.align(Alignment.CenterEnd) },
            enter = slideInHorizontally(tween(240), initialOffsetX = { it }) +
                fadeIn(tween(240)),
            exit = slideOutHorizontally(tween(200), targetOffsetX = { it }) +
                fadeOut(tween(200)),
        ) {
            // The content is composed only while visible and during the exit animation, and leaves
            // composition once the exit ends. Local state it keeps is lost on each hide.
            // editModeDelegate itself is passed as editMode, so the content can switch edit mode
            // off and so trigger its own slide-out.
            EditModeToolbarContent(
                guideStep = guideStep,
                guideTargets = guideTargets,
                settingsOpen = settingsOpen,
                multiSelectMode = multiSelectModeDelegate,
                alignMenuOpen = alignMenuOpenDelegate,
                selectedId = selectedIdDelegate,
                selectedDockItem = selectedDockItemDelegate,
                selectedBarId = selectedBarIdDelegate,
                propertyOpen = propertyOpenDelegate,
                batchSelectedIds = batchSelectedIdsDelegate,
                hidePickFor = hidePickForDelegate,
                selectedChildId = selectedChildIdDelegate,
                recycleOpen = recycleOpen,
                canUndo = canUndoDelegate,
                undoRedo = undoRedo,
                widgets = widgetsDelegate,
                dockBars = dockBarsDelegate,
                recycleBin = recycleBinDelegate,
                scope = scope,
                exitingWidgets = exitingWidgetsDelegate,
                enteringId = enteringIdDelegate,
                launchingId = launchingIdDelegate,
                context = context,
                eventEditTrigger = eventEditTriggerDelegate,
                shapeChildPickerFor = shapeChildPickerForDelegate,
                openFolderId = openFolderIdDelegate,
                folderAnim = folderAnim,
                propertySessionSnapshot = propertySessionSnapshotDelegate,
                canRedo = canRedoDelegate,
                dockFolderAddFor = dockFolderAddForDelegate,
                dockPickerBarId = dockPickerBarIdDelegate,
                folderAddTargetId = folderAddTargetIdDelegate,
                density = density,
                repoOpen = repoOpenDelegate,
                guides = guidesDelegate,
                widgetPinchDir = widgetPinchDirDelegate,
                widgetPinchBaseW = widgetPinchBaseWDelegate,
                widgetPinchBaseH = widgetPinchBaseHDelegate,
                dropTargetId = dropTargetIdDelegate,
                editMode = editModeDelegate,
                placement = placementDelegate,
                pasteSourceId = pasteSourceIdDelegate,
                marquee = marqueeDelegate,
                marqueeHits = marqueeHitsDelegate,
                barPropertyId = barPropertyIdDelegate,
                dockFolderOpenId = dockFolderOpenIdDelegate,
                resizingId = resizingIdDelegate,
                dockLayoutActive = dockLayoutActiveDelegate,
                folderClosing = folderClosingDelegate,
                folderAnimJob = folderAnimJobDelegate,
            )
        } // end AnimatedVisibility(editMode)
    }
}
