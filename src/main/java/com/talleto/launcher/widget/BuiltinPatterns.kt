/*
 * Holds a fixed, ordered catalogue of textures. Each entry has an id, a display name and a lambda
 * that paints one motif in the colour it is given, using rectangles, circles, lines and paths laid
 * out in a 24-unit square. Callers either walk `all` in list order or fetch one entry by id
 * through `byId`. Both properties are initialized in declaration order when the object is first
 * accessed, so the list exists before the map is built from it.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate

/**
 * 由 Compose Canvas 直接绘制的内置纹理，不依赖任何外部图片资源。
 * 每个纹理都由一个绘制函数描述：[tile] 取图层主色，直接在 DrawScope 上绘制图案。
 */
object BuiltinPatterns {

    /**
     * List order is the order callers see when iterating. Ids must stay distinct, because with a
     * repeated id `byId` keeps only the later entry.
     */
    val all: List<BuiltinPattern> = listOf(
        BuiltinPattern(
            id = "dots", name = "细点阵",
            tile = { p ->
                val s = 24f
                val cell = s / 4f
                for (x in 0 until 4) for (y in 0 until 4) {
                    // `cell` is 6, so the centres fall at 3, 9, 15 and 21 on each axis. The
                    // half-cell margin means that a copy of the square placed at x = 24 puts its
                    // first dot at 27, keeping the same 6-unit gap.
                    drawCircle(p, 1.1f, Offset(cell * x + s * 0.125f, cell * y + s * 0.125f))
                }
            },
        ),
        BuiltinPattern(
            id = "polka", name = "波点",
            tile = { p ->
                val s = 24f
                listOf(Offset(s * 0.25f, s * 0.25f), Offset(s * 0.75f, s * 0.25f),
                    Offset(s * 0.25f, s * 0.75f), Offset(s * 0.75f, s * 0.75f))
                    .forEach { drawCircle(p, 3.2f, it) }
            },
        ),
        BuiltinPattern(
            id = "grid", name = "网格线",
            tile = { p ->
                val s = 24f
                val t = s * 0.05f
                drawRect(p, Offset(s / 2 - t / 2, 0f), Size(t, s))
                drawRect(p, Offset(0f, s / 2 - t / 2), Size(s, t))
            },
        ),
        BuiltinPattern(
            id = "lines_h", name = "横条纹",
            tile = { p ->
                val s = 24f
                val h = s * 0.125f
                drawRect(p, Offset(0f, s * 0.0f), Size(s, h))
                drawRect(p, Offset(0f, s * 0.5f), Size(s, h))
            },
        ),
        BuiltinPattern(
            id = "lines_v", name = "竖条纹",
            tile = { p ->
                val s = 24f
                val w = s * 0.125f
                drawRect(p, Offset(0f, 0f), Size(w, s))
                drawRect(p, Offset(s * 0.5f, 0f), Size(w, s))
            },
        ),
        BuiltinPattern(
            id = "diagonal", name = "斜纹",
            tile = { p ->
                val s = 24f
                val step = 6f
                var i = -4
                while (i < 5) {
                    // Each line runs from half a tile before the tile to half a tile past it, so
                    // the round caps fall outside the 24-unit square. With i from -4 to 4, the
                    // lines cross x = 0 at y = -24, -18 … 24.
                    drawLine(p, Offset(-s * .5f, i * step - s * .5f),
                        Offset(1.5f * s, i * step + 1.5f * s),
                        strokeWidth = 1.4f, cap = StrokeCap.Round)
                    i++
                }
            },
        ),
        BuiltinPattern(
            id = "diagonal_rev", name = "反斜纹",
            tile = { p ->
                val s = 24f
                val step = 6f
                var i = -1
                while (i < 9) {
                    // This mirrors the diagonal stripes. Each line satisfies y = 6i − x, so with i
                    // from −1 to 8 it crosses x = 0 at y = −6 … 48 and x = 24 at y = −30 … 24. The
                    // wider range of i is needed because these lines fall to the right. Both ends
                    // again lie half a tile outside the square horizontally, so the round caps
                    // stay outside it.
                    drawLine(p, Offset(-s * .5f, i * step + s * .5f),
                        Offset(1.5f * s, i * step - 1.5f * s),
                        strokeWidth = 1.4f, cap = StrokeCap.Round)
                    i++
                }
            },
        ),
        BuiltinPattern(
            id = "checker", name = "棋盘格",
            tile = { p ->
                val s = 24f
                drawRect(p, Offset(0f, 0f), Size(s / 2, s / 2))
                drawRect(p, Offset(s / 2, s / 2), Size(s / 2, s / 2))
            },
        ),
        BuiltinPattern(
            id = "wave", name = "波浪",
            tile = { p ->
                val path = Path().apply {
                    // There are two wave rows, 12 units apart, on baselines y = 6 and y = 18. Each
                    // row starts at x = −4, left of the square, so the round cap of the stroke is
                    // not drawn at the left edge.
                    moveTo(-4f, 6f)
                    // The control points (4, 1) and (12, 11) pull the curve above and then below
                    // the baseline before it returns to y = 6 at x = 20.
                    cubicTo(4f, 1f, 12f, 11f, 20f, 6f)
                    // A straight run from x = 20 to 28 carries the row past the right edge at 24.
                    lineTo(28f, 6f)
                    // The second row repeats the first, shifted down by 12.
                    moveTo(-4f, 18f)
                    cubicTo(4f, 13f, 12f, 23f, 20f, 18f)
                    lineTo(28f, 18f)
                }
                drawPath(path, p, style = Stroke(width = 1.6f, cap = StrokeCap.Round))
            },
        ),
        BuiltinPattern(
            id = "zigzag", name = "锯齿",
            tile = { p ->
                val path = Path().apply {
                    // Each zigzag alternates between y = 4 and y = 10 every 6 units, from x = −6
                    // to 30, so it passes beyond both edges. With a 12-unit period the row sits at
                    // y = 10 at both x = 0 and x = 24.
                    moveTo(-6f, 4f)
                    lineTo(0f, 10f)
                    lineTo(6f, 4f)
                    lineTo(12f, 10f)
                    lineTo(18f, 4f)
                    lineTo(24f, 10f)
                    lineTo(30f, 4f)
                    // The second row is the first moved down 12 units, with peaks at 16 and
                    // valleys at 22, giving two rows per square.
                    moveTo(-6f, 16f)
                    lineTo(0f, 22f)
                    lineTo(6f, 16f)
                    lineTo(12f, 22f)
                    lineTo(18f, 16f)
                    lineTo(24f, 22f)
                    lineTo(30f, 16f)
                }
                drawPath(path, p, style = Stroke(width = 1.6f, cap = StrokeCap.Round,
                    join = StrokeJoin.Round))
            },
        ),
        BuiltinPattern(
            id = "rings", name = "圆环",
            tile = { p ->
                val s = 24f
                listOf(Offset(s * .25f, s * .25f), Offset(s * .75f, s * .25f),
                    Offset(s * .25f, s * .75f), Offset(s * .75f, s * .75f))
                    .forEach { drawCircle(p, 3.2f, it, style = Stroke(width = 1.6f)) }
            },
        ),
        BuiltinPattern(
            id = "cross", name = "十字",
            tile = { p ->
                val s = 24f
                listOf(Offset(s * .25f, s * .25f), Offset(s * .75f, s * .25f),
                    Offset(s * .25f, s * .75f), Offset(s * .75f, s * .75f))
                    .forEach {
                        // Subtracting half the bar size centres each bar on the point. For the
                        // centre (6, 6), the vertical bar spans x 5–7 and y 2.5–9.5, and the next
                        // line lays the 7×2 horizontal bar across it.
                        drawRect(p, it - Offset(1f, 3.5f), Size(2f, 7f))
                        drawRect(p, it - Offset(3.5f, 1f), Size(7f, 2f))
                    }
            },
        ),
        BuiltinPattern(
            id = "diamond", name = "菱形",
            tile = { p ->
                val s = 24f
                listOf(Offset(s * .25f, s * .25f), Offset(s * .75f, s * .25f),
                    Offset(s * .25f, s * .75f), Offset(s * .75f, s * .75f))
                    .forEach {
                        // `rotate` turns only what is drawn inside its block, about the pivot
                        // `it`. The 5×5 square centred on that point therefore becomes a diamond
                        // whose corners lie about 3.5 units (2.5·√2) from the centre.
                        rotate(45f, it) {
                            drawRect(p, it - Offset(2.5f, 2.5f), Size(5f, 5f))
                        }
                    }
            },
        ),
        BuiltinPattern(
            id = "plus", name = "加号",
            tile = { p ->
                val s = 24f
                val w = 3.5f
                drawRect(p, Offset(s / 2 - w / 2, 4f), Size(w, s - 8f))
                drawRect(p, Offset(4f, s / 2 - w / 2), Size(s - 8f, w))
            },
        ),
        BuiltinPattern(
            id = "bricks", name = "砖墙",
            tile = { p ->
                val s = 24f
                val bh = 10f
                drawRect(p, Offset(0f, 0f), Size(s - 2f, bh))
                drawRect(p, Offset(0f, bh + 2f), Size(s / 2 - 2f, bh))
                drawRect(p, Offset(s / 2, bh + 2f), Size(s / 2, bh))
            },
        ),
    )

    /**
     * This is the id lookup built from `all`; an unknown id gives null from the map's `get`.
     */
    val byId = all.associateBy { it.id }
}
