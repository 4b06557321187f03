package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Rect
import com.talleto.launcher.widget.RunningApp

/** 被打开菜单的任务栏图标 + 锚点矩形。 */
data class TaskbarIconMenuTarget(
    val app: RunningApp,
    val anchor: Rect,
)
