/*
 * Packages the exit-from-edit-mode step as a () -> Unit. It holds every state that exitEditMode
 * receives: the edit-mode flag, the single, child, dock-item, bar and batch selections, the
 * marquee and alignment guides, the property and picker targets, the resize and dock-layout flags,
 * and the open-folder animation pieces. Only the state holders are captured, not their values.
 * Each invocation therefore acts on whatever those holders contain at that moment.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** 退出编辑模式；scope 与文件夹动画状态用于关闭打开中的文件夹。 */
internal class ExitEditModeAction(private val editModeState: MutableState<Boolean>, private val selectedIdState: MutableState<String?>, private val selectedDockItemState: MutableState<String?>, private val selectedChildIdState: MutableState<String?>, private val selectedBarIdState: MutableState<String?>, private val batchSelectedIdsState: MutableState<Set<String>>, private val multiSelectModeState: MutableState<Boolean>, private val hidePickForState: MutableState<Pair<String, String>?>, private val pasteSourceIdState: MutableState<String?>, private val alignMenuOpenState: MutableState<Boolean>, private val marqueeState: MutableState<MarqueeRect?>, private val marqueeHitsState: MutableState<Set<String>>, private val dropTargetIdState: MutableState<String?>, private val guidesState: MutableState<List<AlignGuide>>, private val propertyOpenState: MutableState<Boolean>, private val eventEditTriggerState: MutableState<String?>, private val barPropertyIdState: MutableState<String?>, private val shapeChildPickerForState: MutableState<String?>, private val folderAddTargetIdState: MutableState<String?>, private val dockFolderAddForState: MutableState<Pair<String, String>?>, private val dockFolderOpenIdState: MutableState<String?>, private val resizingIdState: MutableState<String?>, private val dockLayoutActiveState: MutableState<Boolean>, private val scope: CoroutineScope, private val openFolderIdState: MutableState<String?>, private val folderClosingState: MutableState<Boolean>, private val folderAnimJobState: MutableState<Job?>, private val folderAnim: Animatable<Float, AnimationVector1D>) : () -> Unit {
    // This may be called any number of times, and each call simply forwards to exitEditMode again.
    override fun invoke() {
        // The arguments are positional, and many share the type MutableState<String?>. A swapped
        // pair would still compile but would hand exitEditMode the wrong state, so keep this order
        // matching its parameter list exactly.
        exitEditMode(
            editModeState, selectedIdState, selectedDockItemState, selectedChildIdState,
            selectedBarIdState, batchSelectedIdsState, multiSelectModeState, hidePickForState,
            pasteSourceIdState, alignMenuOpenState, marqueeState, marqueeHitsState, dropTargetIdState,
            guidesState, propertyOpenState, eventEditTriggerState, barPropertyIdState, shapeChildPickerForState,
            folderAddTargetIdState, dockFolderAddForState, dockFolderOpenIdState, resizingIdState,
            dockLayoutActiveState, scope, openFolderIdState, folderClosingState, folderAnimJobState, folderAnim,
        )
    }
}
