package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

internal suspend fun trackComposedIds(
    cullTargets: MutableState<CullTargets?>,
    composedIds: MutableState<Set<String>?>
) {
    while (true) {
        val t = cullTargets.value ?: break
        // The first run adopts the whole visible set at once, with no per-frame cap.
        if (composedIds.value == null) {
            composedIds.value = t.visible
            break
        }
        val prev = composedIds.value ?: break
        // Per frame, drop at most 6 ids outside the retain area and add at most 3 newly visible ones.
        val evict = (prev - t.retain)
            .toList()
            .take(6)
            .toSet()
        val insert = (t.visible - prev)
            .take(3)
        val next = (prev - evict) + insert
        // Stops when nothing is left to evict or add. Ten stale ids take two frames.
        if (next == prev) break
        composedIds.value = next
        withFrameNanos { }
    }
}
