/*
 * Suspends while it tweens the viewport's centerY from the start state to the widget's portalY,
 * writing each frame through PortalJumpSetCenterY.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.WidgetData

private suspend fun portalJumpAnimateY(
    start: ViewportState,
    w: WidgetData,
    spec: TweenSpec<Float>,
    viewport: MutableState<ViewportState>
): Unit = animate(
    initialValue = start.centerY,
    targetValue = w.portalY,
    animationSpec = spec,
    block = PortalJumpSetCenterY(viewport)
)
