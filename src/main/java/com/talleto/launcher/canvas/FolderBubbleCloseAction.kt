/*
 * Closes the dock folder bubble by clearing the id of the open folder.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

// 文件夹泡泡关闭处理：收起当前打开的 dock 文件夹泡泡。
internal class FolderBubbleCloseAction(
    private val dockFolderOpenId: MutableState<String?>
) : () -> Unit {
    override fun invoke() { dockFolderOpenId.value = null }
}
