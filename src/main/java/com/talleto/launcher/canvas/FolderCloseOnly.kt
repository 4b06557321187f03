/*
 * Wraps closeFolder as a no-argument callback that does nothing else, unlike the other folder
 * handlers here, which also select, edit or act on a child.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** 仅收起文件夹弹窗。 */
internal class FolderCloseOnly(
    private val scope: CoroutineScope,
    private val openFolderId: MutableState<String?>, private val folderClosing: MutableState<Boolean>,
    private val folderAnimJob: MutableState<Job?>, private val folderAnim: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    override fun invoke() = closeFolder(scope, openFolderId, folderClosing, folderAnimJob, folderAnim)
}
