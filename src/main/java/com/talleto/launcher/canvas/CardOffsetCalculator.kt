/*
 * Computes the pixel offset of a card shown next to a widget. The widget's top-left comes from
 * screenRect when one is given; otherwise worldToScreen maps the widget's world position using the
 * viewport and the shared screen center. The widget's bottom edge grows with pop by up to 15%. The
 * card is centered on the widget, kept inside 16dp side margins and placed 14dp below it.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.WidgetData
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

internal class CardOffsetCalculator(
    val screenRect: Rect?,
    val pop: Animatable<Float, AnimationVector1D>,
    val viewport: State<ViewportState>,
    val widget: WidgetData,
    val screenCenter: Ref.LongRef,
    val cardWidth: Dp,
    val screenW: Ref.FloatRef,
    val screenH: Ref.FloatRef,
    val cardHeightPx: MutableState<Float>
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        val sc = if (screenRect != null) screenRect.topLeft else worldToScreen(viewport.value, Offset(widget.x, widget.y), Offset(screenCenter.element))
        val bottomY: Float
        val cx: Float
        if (screenRect != null) {
            val s = 1f + pop.value * 0.15f
            bottomY = screenRect.top + screenRect.height * s
            cx = screenRect.center.x
        } else {
            val vs = viewport.value.scale
            val s = vs * (1f + pop.value * 0.15f)
            bottomY = sc.y + widget.height * s
            cx = sc.x + widget.width * vs / 2f
        }

        val marginPx = with(density) { 16.dp.toPx() }
        val gapPx = with(density) { 14.dp.toPx() }
        val widthPx = with(density) { cardWidth.toPx() }

        // The upper bound is floored at the margin because coerceIn rejects a range whose maximum
        // is below its minimum, which would happen when the screen is narrower than the card plus
        // both margins.
        val leftX = (cx - widthPx / 2f).coerceIn(marginPx, (screenW.element - widthPx - marginPx).coerceAtLeast(marginPx))
        var topY = bottomY + gapPx
        // This is zero until the card has been measured, so the first placement is always below
        // the widget.
        val measuredH = cardHeightPx.value
        // Place the card above the widget when it would overflow the bottom edge
        if (measuredH > 0f && topY + measuredH > screenH.element - marginPx) {
            // With screenH 2000, a 48px margin, topY 1742 and a card height of 400, the card ends
            // at 2142, past 1952, so it moves above the widget.
            topY = (sc.y - measuredH - gapPx).coerceAtLeast(marginPx)
        }
        return IntOffset(leftX.roundToInt(), topY.roundToInt())
    }
}
