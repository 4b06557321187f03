package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Pulses the flash value twice, dimming to 0.2 and back to 1. */
private suspend fun flashPulse(flash: Animatable<Float, AnimationVector1D>) {
    // Two cycles of 300 ms down and 300 ms up take 1.2 s in total.
    repeat(2) {
        flash.animateTo(0.2f, tween(300))
        flash.animateTo(1f, tween(300))
    }
}
