/*
 * Paints the canvas backdrop in a fixed order: the optional wallpaper, then grid lines, then grid
 * dots, each layer drawn over the last. The wallpaper is placed in world coordinates, so it pans
 * and zooms with the viewport. The instance is itself a function of DrawScope, and it reads
 * viewport.value and gridAlpha.value on every call, so each frame shows the current pan, zoom and
 * fade. Line spacing is found once per frame, and the same visible range of grid indices drives
 * both the lines and the dots.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.WallpaperSource

import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * 画布底层绘制：壁纸铺底 + 自适应网格线 + 网格点。
 */
internal class CanvasGridDraw(
    private val viewport: MutableState<ViewportState>,
    private val settings: LauncherSettings,
    private val customWallpaper: ImageBitmap?,
    private val builtinWallpaper: ImageBitmap?,
    private val skinWallpaper: ImageBitmap?,
    private val systemWallpaper: ImageBitmap?,
    private val baseGridSpacingPx: Float,
    private val gridAlpha: Animatable<Float, AnimationVector1D>,
    private val dotMinorPx: Float,
    private val dotMajorRadiusPx: Float,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val currentViewport = viewport.value
        val center = Offset(canvas.size.width / 2f, canvas.size.height / 2f)
        if (settings.wallpaperFollowsCanvas) {
            // 壁纸铺在以原点为中心、宽为画布 3 倍的世界区域上，随视口平移缩放
            val wallpaperImage = when (settings.wallpaperSource) {
                WallpaperSource.CUSTOM -> customWallpaper
                WallpaperSource.BUILTIN -> builtinWallpaper
                WallpaperSource.SKIN -> skinWallpaper
                WallpaperSource.SYSTEM -> systemWallpaper
            }

            // Images with zero width or height are skipped, which also keeps the aspect-ratio
            // division below from dividing by zero.
            if (wallpaperImage != null && wallpaperImage.width > 0 && wallpaperImage.height > 0) {
                val coverWorldWidth = canvas.size.width * 3f
                // The height keeps the image's aspect ratio; for example, a 1080 px wide canvas
                // gives a world width of 3240, and a 1000x2000 image then gets a world height of
                // 6480.
                val coverWorldHeight = coverWorldWidth * wallpaperImage.height.toFloat() / wallpaperImage.width.toFloat()
                val drawTopLeft = worldToScreen(
                    currentViewport,
                    Offset(-coverWorldWidth / 2f, -coverWorldHeight / 2f),
                    center,
                )
                canvas.drawImage(
                    image = wallpaperImage,
                    dstOffset = IntOffset(drawTopLeft.x.roundToInt(), drawTopLeft.y.roundToInt()),
                    dstSize = IntSize(
                        (coverWorldWidth * currentViewport.scale).roundToInt().coerceAtLeast(1),
                        (coverWorldHeight * currentViewport.scale).roundToInt().coerceAtLeast(1),
                    ),
                    filterQuality = FilterQuality.High,
                )
            }
        }
        // Spacing is doubled or halved until its on-screen size is in 32..144 px; e.g. base 40 at
        // scale 0.3 gives 12 → 24 → 48 on screen, so world spacing becomes 160.
        var gridSpacingPx = baseGridSpacingPx
        var screenGridSpacing = gridSpacingPx * currentViewport.scale
        while (screenGridSpacing < 32f) {
            gridSpacingPx *= 2f
            screenGridSpacing *= 2f
        }
        // This only runs if the start was above 144, because the first loop stops below 64;
        // halving ends in (72, 144].
        while (screenGridSpacing > 144f) {
            gridSpacingPx *= 0.5f
            screenGridSpacing *= 0.5f
        }

        // The screen corners are mapped back to world space to find which grid indices are
        // visible.
        val worldTopLeft = screenToWorld(currentViewport, Offset.Zero, center)
        val worldBottomRight = screenToWorld(currentViewport, Offset(canvas.size.width, canvas.size.height), center)
        // floor rounds negative values toward negative infinity; e.g. -50 / 40 = -1.25 gives -2,
        // so the first column starts at or left of the screen edge.
        val startX = floor(worldTopLeft.x / gridSpacingPx).toInt()
        val endX = floor(worldBottomRight.x / gridSpacingPx).toInt()
        val startY = floor(worldTopLeft.y / gridSpacingPx).toInt()
        val endY = floor(worldBottomRight.y / gridSpacingPx).toInt()
        // 网格线随 gridAlpha 淡入淡出
        val lineAlpha = gridAlpha.value
        // Lines below this alpha are invisible, so the loops are skipped. Lines do not depend on
        // showGrid, only on gridAlpha.
        if (lineAlpha > 0.01f) {
            val gridLineColor = Color.White.copy(alpha = 0.05f * lineAlpha)
            var gridX = startX
            while (gridX <= endX) {
                // Screen x is the canvas centre plus the world x's distance from the viewport
                // centre, times scale.
                val x = center.x + (gridX * gridSpacingPx - currentViewport.centerX) * currentViewport.scale
                canvas.drawLine(
                    color = gridLineColor,
                    start = Offset(x, 0f),
                    end = Offset(x, canvas.size.height),
                    strokeWidth = 1f,
                )
                gridX++
            }
            var gridY = startY
            while (gridY <= endY) {
                val y = center.y + (gridY * gridSpacingPx - currentViewport.centerY) * currentViewport.scale
                canvas.drawLine(
                    color = gridLineColor,
                    start = Offset(0f, y),
                    end = Offset(canvas.size.width, y),
                    strokeWidth = 1f,
                )
                gridY++
            }
        }
        // Dots need showGrid, and they are skipped once the lines are almost fully opaque.
        if (settings.showGrid && lineAlpha < 0.99f) {
            // 网格点与网格线互补：gridAlpha 接近 1 时整段跳过，越接近 0 网格点越明显
            val dotAlpha = 1f - lineAlpha
            // 先收集点位，小点用 drawPoints 一次性提交
            val minorDots = ArrayList<Offset>()
            // Major dots are kept apart because they are drawn as filled circles with their own
            // radius and colour.
            val majorDots = ArrayList<Offset>()
            var gridY = startY
            while (gridY <= endY) {
                var gridX = startX
                while (gridX <= endX) {
                    val offset = worldToScreen(currentViewport, Offset(gridX * gridSpacingPx, gridY * gridSpacingPx), center)
                    // Kotlin's % keeps the sign, but -4 % 4 is still 0, so major dots fall on
                    // every fourth index on both sides of the origin; gridX = -3 gives -3 and is
                    // minor.
                    if (gridX % 4 == 0 && gridY % 4 == 0) majorDots += offset else minorDots += offset
                    gridX++
                }
                gridY++
            }
            // An empty list skips the drawPoints call.
            if (minorDots.isNotEmpty()) {
                canvas.drawPoints(
                    points = minorDots,
                    pointMode = PointMode.Points,
                    color = Color.White.copy(alpha = 0.18f * dotAlpha),
                    strokeWidth = dotMinorPx,
                )
            }
            // 大点（每 4 格一个）逐个用 drawCircle 绘制
            val majorColor = Color.White.copy(alpha = 0.35f * dotAlpha)
            // Each major dot is a separate drawCircle call.
            for (offset in majorDots) canvas.drawCircle(color = majorColor, radius = dotMajorRadiusPx, center = offset)
        }
    }
}
