package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

/** 把测得的窗口像素尺寸写入 windowSizePx。 */
internal val WallpaperWindowSizeListener = { windowSizePx: MutableState<IntSize>, sz: IntSize -> windowSizePx.value = sz }
