/*
 * Computes the search bar's on-screen offset, with y blended between its resting and lifted
 * positions by the lift animation and x clamped inside the screen margins; margin and widths are
 * read from shared refs at each call.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Places the bar: x is kept within the screen margins, y follows the keyboard lift.
 */
private class GlobalSearchLiftOffset(
    private val unliftedY: Float,
    private val targetY: Float,
    private val lift: Animatable<Float, AnimationVector1D>,
    private val anchor: Rect,
    private val marginPx: Ref.FloatRef,
    private val screenW: Ref.FloatRef,
    private val barW: Ref.FloatRef
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        // Lift 0 gives unliftedY and lift 1 gives targetY, so unliftedY 800, targetY 500 and lift
        // 0.5 give 650.
        val y = unliftedY + (targetY - unliftedY) * lift.value
        // The upper bound is raised to at least the margin so the range never inverts; screenW
        // 1000, barW 900 and margin 80 give 20, raised to 80, so x is 80.
        val x = anchor.left.coerceIn(
            marginPx.element,
            (screenW.element - barW.element - marginPx.element).coerceAtLeast(marginPx.element)
        )
        return IntOffset(x.roundToInt(), y.roundToInt())
    }
}
