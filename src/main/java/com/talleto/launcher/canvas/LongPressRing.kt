package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

/**
 * startedAtNanos is System.nanoTime, only comparable with other nanoTime readings; durationMillis
 * is in milliseconds.
 */
class LongPressRing(
    val position: Offset,
    val startedAtNanos: Long,
    val durationMillis: Long,
    val id: Long,
)
