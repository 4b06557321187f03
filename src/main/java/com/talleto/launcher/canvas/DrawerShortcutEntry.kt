package com.talleto.launcher.canvas

import android.content.Context

import androidx.compose.ui.graphics.ImageBitmap

/** Shortcut entry shown in the app drawer. */
class DrawerShortcutEntry(
    val key: String,
    val label: String,
    val icon: ImageBitmap?,
    val launch: (Context) -> Boolean,
)
