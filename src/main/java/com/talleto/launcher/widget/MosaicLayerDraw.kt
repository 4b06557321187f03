/*
 * Draws one frame of a tiled reveal. The canvas is split into cols×rows cells, and tiles appear in
 * master's order as progress p rises from 0 to 1. Each tile fades in and grows to full size while
 * showing its matching part of the image.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import kotlin.math.roundToInt

/** 一层马赛克：从随机顺序的 master 中按 p 切出前 N 块，在原位放大，alpha 渐入；块内容取自原图对应区域。 */
internal class MosaicLayerDraw(
    val cols: Int,
    val rows: Int,
    val image: ImageBitmap,
    val master: List<Int>,
    val p: Float,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            val cw = size.width
            val ch = size.height
            val cellW = cw / cols
            val cellH = ch / rows
            val total = cols * rows
            val sx = image.width / cw
            val sy = image.height / ch
            var n = 0
            for (tile in master) {
                // Indices outside the grid are skipped and do not advance n, so stagger counts
                // only drawable tiles.
                if (tile >= total) continue
                n++
                val stagger = (n - 1).toFloat() / total
                // Each tile animates over a 0.3 window that starts at 0.7·stagger; e.g. with total
                // 10 and n = 6, stagger is 0.5, the tile starts at p = 0.35, and p = 0.5 gives ti
                // = 0.5.
                val ti = ((p - stagger * 0.7f) / 0.3f).coerceIn(0f, 1f)
                if (ti <= 0f) continue
                // Row-major index: with cols = 3, tile 7 sits in column 1, row 2.
                val tx = (tile % cols) * cellW
                val ty = (tile / cols) * cellH
                // 先小后大：按 alpha 从格子的 35% 放大到整格
                val sc = 0.35f + 0.65f * ti
                val srcX = (tx * sx).toInt().coerceIn(0, image.width - 1)
                val srcY = (ty * sy).toInt().coerceIn(0, image.height - 1)
                val srcW = (cellW * sx).toInt().coerceAtLeast(1).coerceAtMost(image.width - srcX)
                val srcH = (cellH * sy).toInt().coerceAtLeast(1).coerceAtMost(image.height - srcY)
                // The source rect is clamped inside the image. The destination is centred in its
                // cell by insetting half the shrink; e.g. cellW 100 with sc 0.35 insets 32.5 px,
                // then rounds.
                drawImage(
                    image = image,
                    srcOffset = IntOffset(srcX, srcY),
                    srcSize = IntSize(srcW, srcH),
                    dstOffset = IntOffset((tx + cellW * (1f - sc) / 2f).roundToInt(), (ty + cellH * (1f - sc) / 2f).roundToInt()),
                    dstSize = IntSize((cellW * sc).roundToInt().coerceAtLeast(1), (cellH * sc).roundToInt().coerceAtLeast(1)),
                    alpha = ti,
                )
            }
        }
    }
}
