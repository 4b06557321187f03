/*
 * Binds one folder id to a callback that takes a child id and forwards both to
 * removeChildFromFolder, together with the canvas state, the undo/redo stack and its
 * canUndo/canRedo flags.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

import kotlinx.coroutines.CoroutineScope

/** 把子项移出文件夹 [fid]。 */
internal class FolderBubbleRemoveChild(
    private val fid: String, private val scope: CoroutineScope, private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>, private val recycle: MutableState<List<RecycleBinEntry>>,
    private val stack: UndoRedoStack, private val canUndo: MutableState<Boolean>, private val canRedo: MutableState<Boolean>,
    private val entering: MutableState<String?>, private val openFolderId: MutableState<String?>, private val folderAnim: Animatable<Float, AnimationVector1D>,
) : (String) -> Unit {
    /**
     * fid is fixed at construction, so an instance serves only one folder. The childId varies per
     * call and goes last, right after fid, in removeChildFromFolder's argument list.
     */
    override fun invoke(childId: String) {
        removeChildFromFolder(
            scope, widgets, dockBars, recycle, stack, canUndo, canRedo, entering, openFolderId, folderAnim, fid, childId
        )
    }
}
