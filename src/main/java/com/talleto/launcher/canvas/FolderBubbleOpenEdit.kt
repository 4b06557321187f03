/*
 * Switches from the folder popup to editing the folder itself: it closes the popup, turns on edit
 * mode, selects the folder id fid and opens the property panel, in that order.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** 文件夹气泡编辑入口：关弹窗→进入编辑模式→选中→开属性。 */
internal class FolderBubbleOpenEdit(
    private val scope: CoroutineScope, private val openFolderId: MutableState<String?>,
    private val folderClosing: MutableState<Boolean>, private val folderAnimJob: MutableState<Job?>, private val folderAnim: Animatable<Float, AnimationVector1D>,
    private val editMode: MutableState<Boolean>, private val selectedId: MutableState<String?>, private val propertyOpen: MutableState<Boolean>,
    private val fid: String,
) : () -> Unit {
    override fun invoke() {
        closeFolder(scope, openFolderId, folderClosing, folderAnimJob, folderAnim)
        // Only writes editMode when it is off, so an edit mode that is already active is not
        // reassigned.
        if (!editMode.value) editMode.value = true
        selectedId.value = fid
        propertyOpen.value = true
    }
}
