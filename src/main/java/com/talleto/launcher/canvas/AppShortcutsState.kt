package com.talleto.launcher.canvas

import android.content.pm.ShortcutInfo

import androidx.compose.ui.graphics.ImageBitmap

/**
 * 某个包的 shortcuts + 它们的 icon bitmap。
 *
 * - [permissionDenied] true 表示没有权限读取 shortcuts。
 */
class AppShortcutsState(
    val shortcuts: List<ShortcutInfo> = emptyList(),
    val icons: Map<String, ImageBitmap> = emptyMap(),
    val permissionDenied: Boolean = false,
)
