/*
 * Reports the bubble's open/close progress by reading the current value of folderAnim each time it
 * is called.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// 文件夹泡泡开合进度：返回 folderAnim 的当前值。
internal class FolderBubbleProgress(
    private val folderAnim: Animatable<Float, AnimationVector1D>
) : () -> Float {
    override fun invoke(): Float = folderAnim.value
}
