/*
 * Wraps closeAddSheets as a no-argument callable bound to the five sheet and picker holders it
 * resets.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/** 关闭全部添加入口 sheet 和临时选择状态。 */
internal class UnifiedAddCloseSheets(
    private val repoOpen: MutableState<Boolean>,
    private val dockPickerBarId: MutableState<String?>,
    private val dockFolderAddFor: MutableState<Pair<String, String>?>,
    private val shapeChildPickerFor: MutableState<String?>,
    private val folderAddTargetId: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        // This is the same call ImageAddAction makes first, but no picker is launched afterwards.
        closeAddSheets(repoOpen, dockPickerBarId, dockFolderAddFor, shapeChildPickerFor, folderAddTargetId)
    }
}
