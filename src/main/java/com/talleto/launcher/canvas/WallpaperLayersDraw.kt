/*
 * Paints the scrim shown while the wallpaper is frozen, in three shades of one base colour. The
 * base is the wallpaper's primary ARGB colour, or a fixed dark colour when none is given.
 * darkenForScrim darkens it at 0.55, 0.40 and 0.48. In the ripple case a circle grows from the
 * anchor in step with freeze, and the lambda keeps no state between draws.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

import com.talleto.launcher.data.WidgetData

/**
 * 壁纸冻结遮罩：有圆心时以 freeze 进度向外扩散的径向渐变，
 * 没有圆心时整屏线性渐变。
 */
internal val WallpaperLayersDraw: DrawScope.(Int?, WidgetData?, MutableState<ViewportState>, Offset?, Animatable<Float, AnimationVector1D>) -> Unit =
    { wallpaperPrimaryColor, anchorWidget, viewport, dockAnchorCenter, freeze ->
        val paperBase = wallpaperPrimaryColor?.let { Color(it) } ?: Color(0xFF0D1117) // 兜底深色
        val freezeCol1 = darkenForScrim(paperBase, 0.55f)
        val freezeCol2 = darkenForScrim(paperBase, 0.40f)
        val freezeCol3 = darkenForScrim(paperBase, 0.48f)
        // 圆心优先取 anchor Widget 在屏幕上的中心，否则取 Dock 锚点
        val rippleCenter: Offset? = anchorWidget?.let { w ->
            val sc = viewport.value
            val cxScreen = size.width / 2f
            val cyScreen = size.height / 2f
            val tl = worldToScreen(sc, Offset(w.x, w.y), Offset(cxScreen, cyScreen))
            // tl is the widget's top-left on screen. Adding half its world size times the viewport
            // scale gives its centre, e.g. tl (100, 200), size 300×100, scale 2 gives (400, 300).
            Offset(tl.x + w.width * sc.scale / 2f, tl.y + w.height * sc.scale / 2f)
        } ?: dockAnchorCenter
        if (rippleCenter != null) {
            // freeze is read at draw time, so the radius follows the animation's current value.
            // The circle reaches full screen once WallpaperFreezeFadeIn brings freeze to 1.
            val freezeAlpha = freeze.value
            // 用四角足够覆盖的圆心距作为「满屏」半径
            val maxDist = maxOf(
                rippleCenter.getDistance(),
                (rippleCenter - Offset(size.width, 0f)).getDistance(),
                (rippleCenter - Offset(0f, size.height)).getDistance(),
                (rippleCenter - Offset(size.width, size.height)).getDistance(),
            )
            // e.g. maxDist 1000 and freeze 0.5 give a radius of 500. At freeze 0 the radius is
            // held at 1 so that the gradient radius stays positive.
            val radius = (maxDist * freezeAlpha).coerceAtLeast(1f)
            // The circle and the gradient share one radius, so the last stop lands exactly on the
            // circle's edge, and the 0.82–1.0 stops give a flat outer band. Nothing is drawn
            // outside the circle.
            drawCircle(
                brush = Brush.radialGradient(
                    0.0f to freezeCol1,
                    0.55f to freezeCol2,
                    0.82f to freezeCol3,
                    1.0f to freezeCol3,
                    center = rippleCenter,
                    radius = radius,
                ),
                radius = radius, center = rippleCenter,
            )
        } else {
            // 没 anchor → 整屏线性渐变
            drawRect(
                brush = Brush.linearGradient(listOf(freezeCol1, freezeCol2, freezeCol3)),
            )
        }
    }
