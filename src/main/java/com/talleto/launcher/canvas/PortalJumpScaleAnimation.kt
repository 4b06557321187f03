/*
 * Tweens the viewport scale from the starting scale to the widget's portalScale.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.WidgetData

suspend fun portalJumpScaleAnimation(
    start: ViewportState,
    w: WidgetData,
    spec: TweenSpec<Float>,
    viewport: MutableState<ViewportState>,
) {
    // portalJumpScaleUpdate(viewport) supplies the per-frame callback; animate suspends until the
    // tween ends or is cancelled.
    animate(start.scale, w.portalScale, animationSpec = spec, block = portalJumpScaleUpdate(viewport))
}
