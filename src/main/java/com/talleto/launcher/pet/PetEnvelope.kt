/*
 * Computes each frame of a flying envelope's motion and draws it. advanceEnvelope turns elapsed
 * time into t in 0..1 and returns null once the flight ends, so callers stop drawing. Otherwise
 * its position, rotation and alpha feed drawFlyingEnvelope, which draws every shape rotated about
 * that position.
 */
package com.talleto.launcher.pet

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.sin

// --- 信件 --------------------------------------------------------------

/**
 * 推进信件飞行一帧。
 * - t = (nowMs - t0) / durMs，钳到 0..1；t≥1 返回 null 表示飞行结束。
 * - outbound：start→end 二次贝塞尔（ease(t) 插值），rotation 从 -30° 转到 -150°；仅尾段（t>0.85）alpha 线性淡出，其余全不透明；
 * - 返航：t² 加速插值 + 横向衰减正弦摆动，rotation 随 t 在 ±14° 间摆动。
 */
fun advanceEnvelope(flight: EnvelopeFlight, nowMs: Long): EnvelopeFlySpec? {
    // Time before t0 clamps to 0. For example, t0=1000, durMs=800 and nowMs=1400 give t=0.5.
    val t = ((nowMs - flight.t0).toFloat() / flight.durMs).coerceIn(0f, 1f)
    if (t >= 1f) return null
    return if (flight.outbound) {
        // 出发：贝塞尔 + 旋转；t>0.85 后才淡出
        val c = Offset((flight.start.x + flight.end.x) / 2f, min(flight.start.y, flight.end.y) - 140f)
        val u = ease(t)
        val pos = bezier(flight.start, c, flight.end, u)
        // Rotation runs from -30° to -150° as u goes from 0 to 1. At t=0.925, alpha is
        // 0.075/0.15=0.5, and it reaches 0 at t=1.
        EnvelopeFlySpec(pos, rotation = -30f - 120f * u, alpha = if (t > 0.85f) (1f - t) / 0.15f else 1f)
    } else {
        // 返航：t² 加速 + 横向左右摆动，幅度随 t 衰减
        val e = t * t
        // sin(3πt) makes one and a half swings. At t=1/6 the sway is 34·5/6≈28 px, and it is 0 at
        // both ends.
        val swayX = sin(3f * t * Math.PI.toFloat()) * 34f * (1f - t)
        val pos = Offset(
            flight.start.x + (flight.end.x - flight.start.x) * e + swayX,
            flight.start.y + (flight.end.y - flight.start.y) * e,
        )
        EnvelopeFlySpec(pos, rotation = 14f * sin(Math.PI.toFloat() * 2f * t))
    }
}

/**
 * Smoothstep has zero slope at 0 and 1, for example ease(0.25)=0.15625 and ease(0.5)=0.5.
 */
private fun ease(t: Float) = t * t * (3f - 2f * t)

private fun bezier(a: Offset, c: Offset, b: Offset, t: Float): Offset {
    val u = 1f - t
    // The weights (1-t)², 2(1-t)t and t² sum to 1, so the curve starts at a, ends at b and only
    // bends toward c.
    return Offset(u * u * a.x + 2 * u * t * c.x + t * t * b.x, u * u * a.y + 2 * u * t * c.y + t * t * b.y)
}

/** 信件飞行的手绘外观：奶油色信封 + 棕色描边与翻盖 + 红蜡封，整体绕中心旋转 */
fun DrawScope.drawFlyingEnvelope(spec: EnvelopeFlySpec) {
    val ew = 46.dp.toPx()
    val eh = ew * 0.68f
    val l = spec.pos.x - ew / 2f
    val top = spec.pos.y - eh / 2f
    withTransform({ rotate(spec.rotation, spec.pos) }) {
        // 软投影
        drawCircle(Color.Black.copy(alpha = 0.10f * spec.alpha), ew * 0.42f, spec.pos + Offset(2f, eh * 0.55f))
        // 信封底（奶油色）
        drawRoundRect(color = Color(0xFFFFDCA8).copy(alpha = spec.alpha), topLeft = Offset(l, top), size = Size(ew, eh), cornerRadius = CornerRadius(ew * 0.12f))
        // 信封描边（棕色）
        val brown = Color(0xFF8A6D3B).copy(alpha = 0.75f * spec.alpha)
        drawRoundRect(color = brown, topLeft = Offset(l, top), size = Size(ew, eh), cornerRadius = CornerRadius(ew * 0.12f), style = Stroke(1.6.dp.toPx()))
        // 翻盖（上三角）
        val cx = spec.pos.x
        val flapDepth = eh * 0.52f
        drawLine(brown, Offset(l + 2f, top + 2f), Offset(cx, top + flapDepth), 1.6.dp.toPx())
        drawLine(brown, Offset(l + ew - 2f, top + 2f), Offset(cx, top + flapDepth), 1.6.dp.toPx())
        // 红蜡封
        drawCircle(Color(0xFFE2574C).copy(alpha = spec.alpha), ew * 0.09f, Offset(cx, top + flapDepth))
    }
}
