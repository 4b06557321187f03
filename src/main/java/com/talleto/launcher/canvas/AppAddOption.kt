package com.talleto.launcher.canvas

import androidx.compose.ui.graphics.ImageBitmap

/** app 添加选单里的一项：launcher 默认添加，或某条 shortcut。 */
class AppAddOption(
    val label: String,
    val icon: ImageBitmap?,
    val shortcutId: String?,  // null = launcher 默认添加
)
