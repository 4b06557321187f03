/*
 * Draws the launcher canvas overlays and holds small helpers around them. The marquee rectangle
 * and the alignment guides both map world positions to the screen using the viewport center and
 * scale, measured from the middle of the canvas. flingAxis moves one axis per display frame with
 * exponentially decaying speed until it slows below a screen-speed threshold.
 * StatusBarAutoColorEffect samples the average wallpaper color under the status bar strip through
 * sampleWallpaperColor, caches it with remember, and pushes it to StatusBarAutoColor after each
 * composition.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.widget.StatusBarAutoColor
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.isActive

/** 按系数压暗颜色的 RGB 分量，结果不透明 */
fun darkenForScrim(c: Color, factor: Float): Color =
    Color(c.red * factor, c.green * factor, c.blue * factor, 1f)

/** 框选矩形：世界坐标转换到屏幕后绘制半透明填充与描边 */
@Composable
fun MarqueeOverlay(marquee: MarqueeRect, viewport: State<ViewportState>) {
    Canvas(Modifier.fillMaxSize()) {
        val vp = viewport.value
        val center = Offset(size.width / 2f, size.height / 2f)
        // The corners are ordered first so the rectangle's origin is its top-left whatever the
        // drag direction; start (100,50) and end (20,80) give min (20,50) and max (100,80).
        val minX = min(marquee.start.x, marquee.end.x)
        val minY = min(marquee.start.y, marquee.end.y)
        val maxX = max(marquee.start.x, marquee.end.x)
        val maxY = max(marquee.start.y, marquee.end.y)
        val p1 = worldToScreen(vp, Offset(minX, minY), center)
        val p2 = worldToScreen(vp, Offset(maxX, maxY), center)
        // Width and height come from the screen corners, so they already include the zoom.
        val w = p2.x - p1.x
        val h = p2.y - p1.y
        drawRect(
            color = Color(0xFF4D9FFF).copy(alpha = 0.12f),
            topLeft = p1,
            size = Size(w, h)
        )
        drawRect(
            color = Color(0xFF4D9FFF).copy(alpha = 0.75f),
            topLeft = p1,
            size = Size(w, h),
            style = Stroke(width = 1.5.dp.toPx())
        )
    }
}

/** 拖拽吸附对齐参考线：贯穿整个画布的细线 */
@Composable
fun AlignmentGuidesOverlay(guides: List<AlignGuide>, viewport: State<ViewportState>) {
    Canvas(Modifier.fillMaxSize()) {
        val vp = viewport.value
        val cx = size.width / 2f
        val cy = size.height / 2f
        val lineColor = Color(0xFFFFAB40)
        for (g in guides) {
            if (g.vertical) {
                // World position to screen: with pos 300, centerX 100, scale 2 and a canvas 1000
                // wide (cx 500), sx = 200*2 + 500 = 900.
                val sx = (g.pos - vp.centerX) * vp.scale + cx
                // 外晕光 + 主线
                drawLine(lineColor.copy(alpha = 0.3f), Offset(sx, 0f), Offset(sx, size.height), strokeWidth = 3.dp.toPx())
                // The thin opaque line is drawn after the wide faint one, so it sits on top of the
                // glow.
                drawLine(lineColor.copy(alpha = 0.95f), Offset(sx, 0f), Offset(sx, size.height), strokeWidth = 1.dp.toPx())
            } else {
                val sy = (g.pos - vp.centerY) * vp.scale + cy
                drawLine(lineColor.copy(alpha = 0.3f), Offset(0f, sy), Offset(size.width, sy), strokeWidth = 3.dp.toPx())
                drawLine(lineColor.copy(alpha = 0.95f), Offset(0f, sy), Offset(size.width, sy), strokeWidth = 1.dp.toPx())
            }
        }
    }
}

/**
 * 单轴惯性：速度指数衰减、位置累积，每帧通过回调输出新位置。
 * 屏幕上的速度低于阈值或协程不再活跃时停止。
 */
suspend fun flingAxis(
    initialValue: Float,
    initialVelocity: Float,
    scale: Float,
    onUpdate: (Float) -> Unit
) {
    var pos = initialValue
    var v = initialVelocity
    // A value of -1 means no frame has been seen yet, so the first frame only records its time and
    // moves nothing.
    var lastNanos = -1L
    while (coroutineContext.isActive) {
        // Suspends until the next frame and returns that frame's timestamp in nanoseconds.
        val nanos = withFrameNanos { it }
        if (lastNanos >= 0) {
            // The frame gap in seconds is clamped to 1 to 50 ms, so a stalled frame cannot make
            // one huge jump; a 100 ms gap counts as 0.05 s.
            val dt = ((nanos - lastNanos) / 1_000_000_000f).coerceIn(0.001f, 0.05f)
            // 指数衰减
            v *= exp(-FLING_FRICTION * dt)
            pos += v * dt
            onUpdate(pos)
            // Velocity times scale is the on-screen speed per second, so the stop depends on zoom;
            // v = 100 at scale 0.4 gives 40, which is below 50 and stops.
            if (abs(v * scale) < 50f) return
        }
        lastNanos = nanos
    }
}

/**
 * 顶部工具栏按钮样式：卡片底 + 圆角，按可用性/主次态切换底色与文字色。
 */
@Composable
fun ToolbarChip(text: String, primary: Boolean = false, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // A disabled chip takes the dim color even when it is also primary.
    val bg = when {
        !enabled -> Color(0x14263240)
        primary -> Color(0xFF2A6BD6)
        else -> Color(0xFF262B34)
    }
    val fg = if (!enabled) Color.White.copy(alpha = 0.3f) else Color.White
    Box(
        modifier = modifier
            .padding(vertical = 2.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(bg)
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = fg, fontSize = 13.sp, fontWeight = if (primary) FontWeight.Medium else FontWeight.Normal)
    }
}

/** 窗口尺寸探针：通过 SideEffect 上报本轮组合的最大约束尺寸 */
@Composable
fun WindowSizeProbe(onSizeChange: (IntSize) -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val size = IntSize(constraints.maxWidth, constraints.maxHeight)
        // SideEffect runs after every successful composition, so the callback also fires when the
        // size has not changed.
        SideEffect { onSizeChange(size) }
    }
}

/** 按状态栏组件在屏幕上的位置从壁纸取色，并通过 SideEffect 推送给 StatusBarAutoColor */
@Composable
fun StatusBarAutoColorEffect(wallpaper: ImageBitmap?, statusBar: WidgetData?) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val screenW = constraints.maxWidth.toFloat()
        val screenH = constraints.maxHeight.toFloat()
        val c = if (wallpaper != null && statusBar != null) {
            // The sample is recomputed only when the wallpaper, the screen size or the bar's pin
            // state, pin ratio or height changes.
            remember(wallpaper, screenW, screenH, statusBar.pinned, statusBar.pinYRatio, statusBar.height) {
                sampleWallpaperColor(
                    wallpaper, screenW, screenH,
                    if (statusBar.pinned) statusBar.pinYRatio else 0f,
                    statusBar.height
                )
            }
        } else null
        // Pushes null when either the wallpaper or the status bar is missing.
        SideEffect { StatusBarAutoColor.color = c }
    }
}

/**
 * 按 centerCrop 方式把屏幕映射到壁纸，在状态栏条带对应的区域内做 8×4 网格采样，
 * 返回平均颜色；区域无效或出错时返回 null。
 */
fun sampleWallpaperColor(
    wallpaper: ImageBitmap, screenW: Float, screenH: Float,
    topRatio: Float, stripHeightPx: Float
): Color? {
    // Any Throwable, from bitmap conversion or pixel reads, makes the result null.
    return try {
        val android = wallpaper.asAndroidBitmap()
        val bw = android.width.toFloat()
        val bh = android.height.toFloat()
        val vw = screenW.coerceAtLeast(1f)
        val vh = screenH.coerceAtLeast(1f)
        // This is bitmap pixels per screen pixel, using the smaller of the two ratios; a 1080×2400
        // bitmap on a 540×1200 screen gives 2 with zero offsets.
        val imageScale = min(bw / vw, bh / vh)
        val visibleW = vw * imageScale
        val xOffset = (bw - visibleW) / 2f
        val yOffset = (bh - vh * imageScale) / 2f

        // Clamping keeps the strip's top-left inside the bitmap even when an offset is negative or
        // too large.
        val left = (xOffset).roundToInt().coerceIn(0, android.width - 1)
        val top = (yOffset + vh * topRatio * imageScale).roundToInt().coerceIn(0, android.height - 1)
        val right = (left + visibleW.roundToInt()).coerceAtMost(android.width)
        // The strip is at least one bitmap pixel tall and is cut off at the bitmap's bottom edge.
        val bot = (top + (stripHeightPx * imageScale).roundToInt().coerceAtLeast(1)).coerceAtMost(android.height)
        val sx = right - left
        if (sx < 1) return null
        val sy = bot - top
        if (sy < 1) return null

        var r = 0; var g = 0; var b = 0; var count = 0
        for (iy in 0 until 4) {
            // Rows sit at the centers of four equal bands, using integer division; sy = 40 puts
            // them at offsets 5, 15, 25 and 35.
            val py = (top + sy * (iy * 2 + 1) / 8).coerceIn(0, android.height - 1)
            for (ix in 0 until 8) {
                // Columns use (2ix+1)/16, the centers of eight equal bands across the strip.
                val px = (left + sx * (ix * 2 + 1) / 16).coerceIn(0, android.width - 1)
                val color = android.getPixel(px, py)
                // Alpha is ignored; only the red, green and blue bytes of the packed color are
                // summed.
                r += (color shr 16) and 0xFF; g += (color shr 8) and 0xFF; b += color and 0xFF
                count++
            }
        }
        if (count == 0) return null
        // Each channel is averaged with integer division and then scaled to 0..1.
        Color(
            (r / count).toFloat() / 255f,
            (g / count).toFloat() / 255f,
            (b / count).toFloat() / 255f
        )
    } catch (_: Throwable) { null }
}

/**
 * Decay rate per second, used in exp(-FLING_FRICTION * dt).
 */
private const val FLING_FRICTION = 2.5f
