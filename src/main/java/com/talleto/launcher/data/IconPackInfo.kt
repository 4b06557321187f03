package com.talleto.launcher.data

import androidx.compose.ui.graphics.ImageBitmap

/** 一个已安装的图标包。 */
data class IconPackInfo(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap?,
)
