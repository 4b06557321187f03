/*
 * Animates the lift fraction over 240 ms to 1 only when targetY is more than half a pixel above
 * unliftedY, otherwise to 0; 799.7 against 800 gives 0.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun liftTo(
    lift: Animatable<Float, AnimationVector1D>,
    targetY: Float,
    unliftedY: Float
) {
    lift.animateTo(
        if (targetY < unliftedY - 0.5f) 1f else 0f,
        tween(240, easing = FastOutSlowInEasing)
    )
}
