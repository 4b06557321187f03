/*
 * Pointer-input handler that consumes every change of each gesture, so touches do not reach
 * handlers beneath it.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectOneTapMask() {
    awaitEachGesture {
        // Swallow every pointer change of the gesture until all pointers are lifted.
        awaitFirstDown(requireUnconsumed = false)
        var finished = false
        while (!finished) {
            val event = awaitPointerEvent()
            event.changes.forEach { it.consume() }
            if (event.changes.all { !it.pressed }) finished = true
        }
    }
}
