package com.talleto.launcher.notify

import androidx.compose.ui.geometry.Rect

/** Bubble anchor: a [fallback] flag and a provider of the icon rect. */
internal class BubbleAnchor(
    val fallback: Boolean,
    val iconRect: () -> Rect
)
