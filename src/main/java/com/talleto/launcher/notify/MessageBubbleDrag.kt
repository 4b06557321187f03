/*
 * A drag handler that adds each pointer delta to the bubble's x and y offset animatables, so the
 * bubble follows the finger.
 */
package com.talleto.launcher.notify

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlinx.coroutines.launch

internal class MessageBubbleDrag(private val scope: kotlinx.coroutines.CoroutineScope, private val dragX: Animatable<Float, AnimationVector1D>, private val dragY: Animatable<Float, AnimationVector1D>) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, amount: Offset) {
        // Consuming the change keeps outer gesture detectors from also acting on this drag.
        change.consume()
        // snapTo suspends, so the update runs in a coroutine and jumps straight to the new value
        // without animating.
        scope.launch {
            dragX.snapTo(dragX.value + amount.x)
            dragY.snapTo(dragY.value + amount.y)
        }
    }
}
