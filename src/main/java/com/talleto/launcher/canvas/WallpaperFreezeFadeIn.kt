/*
 * Suspends the calling coroutine until freeze reaches 1, the value WallpaperLayersDraw uses as its
 * scrim progress; cancelling the caller stops the animation where it is.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/**
 * 以 380ms FastOutSlowIn 动画把 freeze 推到 1。
 */
internal suspend fun WallpaperFreezeFadeIn(freeze: Animatable<Float, AnimationVector1D>) {
    freeze.animateTo(
        1f,
        tween(durationMillis = 380, easing = FastOutSlowInEasing)
    )
}
