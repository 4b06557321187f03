/*
 * Pointer loop that keeps pressed true from the first down until release or cancellation.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.repeatPressGesture(pressed: MutableState<Boolean>) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Consuming the down keeps parent handlers from acting on it, while requireUnconsumed = false
    // still catches presses already consumed.
    down.consume()
    pressed.value = true
    waitForUpOrCancellation()
    // Runs whether an up or a cancellation ended the wait.
    pressed.value = false
}
