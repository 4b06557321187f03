/*
 * Plays the pop-in animation, driving the pop value to 1 over 220 ms with fast-out-slow-in easing.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun popEnter(pop: Animatable<Float, AnimationVector1D>) {
    pop.animateTo(
        1f,
        tween(220, easing = FastOutSlowInEasing)
    )
}
