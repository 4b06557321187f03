package com.talleto.launcher.canvas

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.geometry.Offset

// ============================================================================
// 画布视口
// ============================================================================

data class ViewportState(
    val centerX: Float = 0f,
    val centerY: Float = 0f,
    val scale: Float = 1f,
)

const val MIN_SCALE = 0.2f
const val MAX_SCALE = 3.0f

fun ViewportState.worldToScreen(world: Offset, screenCenter: Offset): Offset =
    Offset(
        x = (world.x - centerX) * scale + screenCenter.x,
        y = (world.y - centerY) * scale + screenCenter.y,
    )

/** Plain form of [ViewportState.worldToScreen], as most callers use it. */
@JvmName("worldToScreenOf")
fun worldToScreen(vp: ViewportState, world: Offset, screenCenter: Offset): Offset = vp.worldToScreen(world, screenCenter)

fun ViewportState.screenToWorld(screen: Offset, screenCenter: Offset): Offset =
    Offset(
        x = (screen.x - screenCenter.x) / scale + centerX,
        y = (screen.y - screenCenter.y) / scale + centerY,
    )

/** Plain form of [ViewportState.screenToWorld], as most callers use it. */
@JvmName("screenToWorldOf")
fun screenToWorld(vp: ViewportState, screen: Offset, screenCenter: Offset): Offset = vp.screenToWorld(screen, screenCenter)

/**
 * Apply a pan + zoom gesture about [centroid] (screen space), keeping the
 * world point under the centroid pinned to the centroid through the scale.
 */
fun ViewportState.transformBy(
    pan: Offset,
    zoom: Float,
    centroid: Offset,
    screenCenter: Offset,
): ViewportState {
    val s = scale
    // Clamped after multiplying, so a pinch past either limit stops at MIN_SCALE or MAX_SCALE
    // instead of overshooting.
    val newScale = (scale * zoom).coerceIn(MIN_SCALE, MAX_SCALE)
    val cxOld = centerX - pan.x / s
    val cyOld = centerY - pan.y / s
    // With zoom 1, or the scale already held at a limit, only the pan applies, in screen pixels
    // converted at the old scale.
    if (newScale == s) return copy(centerX = cxOld, centerY = cyOld)
    // Focus world coords under the centroid before scale change.
    val focusWx = cxOld + (centroid.x - screenCenter.x) / s
    val focusWy = cyOld + (centroid.y - screenCenter.y) / s
    // At scale 1, zoom 2, and a centroid 100 px right of center, the center shifts 50 world units
    // toward it.
    val cx = focusWx - (centroid.x - screenCenter.x) / newScale
    val cy = focusWy - (centroid.y - screenCenter.y) / newScale
    return copy(centerX = cx, centerY = cy, scale = newScale)
}

// Response curve: starts fast, gently decelerates.
val emphasizedEasing = CubicBezierEasing(0.32f, 0.0f, 0.18f, 1.0f)
