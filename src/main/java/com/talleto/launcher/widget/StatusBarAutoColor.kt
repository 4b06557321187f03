package com.talleto.launcher.widget

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * 状态栏图标的自动取色结果。null = 尚无颜色。
 */
object StatusBarAutoColor { var color by mutableStateOf<Color?>(null) }
