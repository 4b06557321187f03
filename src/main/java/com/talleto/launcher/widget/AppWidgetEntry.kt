package com.talleto.launcher.widget

import androidx.compose.ui.graphics.ImageBitmap

/**
 * 手机 App 自带的小组件条目。
 */
data class AppWidgetEntry(
    /** 小组件显示名 */
    val label: String,
    /** 小组件 Provider 标识 */
    val provider: String,
    /** 小组件预览图；拿不到时为 null。 */
    val preview: ImageBitmap?,
    /** 小组件最小宽度（dp）。 */
    val minWidthDp: Int,
    /** 同上，垂直方向最小高度（dp）。 */
    val minHeightDp: Int,
)
