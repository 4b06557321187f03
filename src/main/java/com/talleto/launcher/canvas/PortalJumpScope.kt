/*
 * Starts three portal-jump animations as sibling coroutines in the given scope, all sharing one
 * start state, widget, tween and viewport.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.TweenSpec
import androidx.compose.runtime.MutableState

import com.talleto.launcher.data.WidgetData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun portalJumpScope(
    scope: CoroutineScope,
    start: ViewportState,
    w: WidgetData,
    spec: TweenSpec<Float>,
    viewport: MutableState<ViewportState>,
) {
    // launch returns at once, so the three run concurrently and this function does not wait.
    scope.launch { portalJumpStepOne(start, w, spec, viewport) }
    scope.launch { portalJumpStepTwo(start, w, spec, viewport) }
    scope.launch { portalJumpScaleAnimation(start, w, spec, viewport) }
}
