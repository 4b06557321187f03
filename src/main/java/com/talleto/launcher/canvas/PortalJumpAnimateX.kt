/*
 * Suspends while it tweens the viewport's centerX from the start state to the widget's portalX,
 * writing each frame through PortalJumpSetCenterX.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.animate
import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.WidgetData

private suspend fun portalJumpAnimateX(
    start: ViewportState,
    w: WidgetData,
    spec: TweenSpec<Float>,
    viewport: MutableState<ViewportState>
): Unit = animate(
    initialValue = start.centerX,
    targetValue = w.portalX,
    animationSpec = spec,
    block = PortalJumpSetCenterX(viewport)
)
