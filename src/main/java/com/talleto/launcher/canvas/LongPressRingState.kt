/*
 * Holds at most one long-press ring in Compose state, so any overlay reading it recomposes when
 * show or clear replaces it.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

class LongPressRingState {
    private var ringState by mutableStateOf<LongPressRing?>(null)
    /**
     * Incremented on every show, so each ring gets a fresh id that restarts the overlay's progress
     * animation.
     */
    private var nextId: Long = 0L
    val ring: LongPressRing? get() = ringState

    fun show(rootPos: Offset, durationMillis: Long) {
        ringState = LongPressRing(
            position = rootPos,
            startedAtNanos = System.nanoTime(),
            durationMillis = durationMillis,
            id = nextId++,
        )
    }

    fun clear() {
        ringState = null
    }
}
