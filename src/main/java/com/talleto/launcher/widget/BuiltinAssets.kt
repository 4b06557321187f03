/*
 * Supplies the built-in visuals for launcher widgets and the settings pickers that choose them.
 * Automatic foreground and pattern colors come from the brightness of a WidgetStyle's background.
 * Icons and patterns are drawn on a Compose Canvas in a shared 24-unit coordinate space. Icons go
 * through iconDrawCanvas, which fits that space into the short side of the canvas and then either
 * draws a local symbol or hands off to the icon. Patterns are repeated cell by cell with a clip
 * and a scale. The pickers keep no state: they compare the current value with each entry to
 * highlight it, and report taps through onPick or as a copied WidgetStyle through onUpdate.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.ui.ChipRow
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.SourceChip
import com.talleto.launcher.ui.settingsRowPadding
import com.talleto.launcher.ui.sheetDimFade
import kotlin.math.ceil

// 蓝牙图标的 SVG 路径（24x24 坐标）
internal const val BLUETOOTH_PATH =
    "M17.71,7.71L12,2h-1v7.59L6.41,5 5,6.41 10.59,12 5,17.59 6.41,19 11,14.41V22h1l5.71,-5.71 -4.3,-4.29 4.3,-4.29zM13,5.83l1.88,1.88L13,9.59V5.83zM14.88,16.29L13,18.17v-3.76l1.88,1.88z"

/** 两个 ARGB 颜色逐通道取平均，结果不透明。 */
private fun blendAvg(a: Long, b: Long): Long {
    // Each channel is pulled out by shifting and masking, then the two values are summed and
    // halved with integer division, so odd sums round down. For example, red 0x2A (42) with 0x00
    // gives 21. The alpha of both inputs is dropped.
    val r = (((a shr 16) and 0xFF) + ((b shr 16) and 0xFF)) / 2
    val g = (((a shr 8) and 0xFF) + ((b shr 8) and 0xFF)) / 2
    val bl = ((a and 0xFF) + (b and 0xFF)) / 2
    // The result is forced opaque by OR-ing in alpha 0xFF.
    return 0xFF000000 or (r shl 16) or (g shl 8) or bl
}

/** 背景等效亮度（0~1）：纯色取本色，渐变取两端平均色，都没有时取默认深色。 */
fun effectiveBgLuma(style: WidgetStyle): Float {
    // A solid bgColor wins over a gradient, so a style that carries both is judged by the solid
    // color. The fixed dark color is used only when neither is set.
    val c = style.bgColor
        ?: style.gradient?.let { blendAvg(it.startColor, it.endColor) }
        ?: 0xFF10141B
    // Weighted sum of the 0..1 channels using the Rec. 601 luma weights; alpha is ignored. For the
    // fallback 0xFF10141B: 16/255·0.299 + 20/255·0.587 + 27/255·0.114 ≈ 0.077, which counts as
    // dark, so autoFgColor picks white. The tests against 0.5 are strict, so exactly 0.5 also
    // counts as dark.
    return ((c shr 16) and 0xFF) / 255f * 0.299f +
        ((c shr 8) and 0xFF) / 255f * 0.587f +
        (c and 0xFF) / 255f * 0.114f
}

/** 前景色：亮背景用深色，暗背景用白色。 */
fun autoFgColor(style: WidgetStyle): Long =
    if (effectiveBgLuma(style) > 0.5f) 0xFF10141B else 0xFFFFFFFF

/** 纹理自动色：亮背景用半透明黑，暗背景用半透明白。 */
fun autoPatternColor(style: WidgetStyle): Long =
    if (effectiveBgLuma(style) > 0.5f) 0x33000000L else 0x4DFFFFFFL

/**
 * The Wi-Fi, signal, hotspot and Bluetooth symbols are drawn here; every other icon draws itself.
 */
private fun iconDrawCanvas(icon: BuiltinIcon, color: Color): DrawScope.() -> Unit = {
    // 按 24x24 坐标等比缩放到画布短边并居中绘制
    val s = size.minDimension / 24f
    val dx = (size.width - size.minDimension) / 2f
    val dy = (size.height - size.minDimension) / 2f
    fun dr(block: DrawScope.() -> Unit) {
        // The translate wraps the scale, so a 24-unit point (x, y) lands at (dx + x·s, dy + y·s).
        // On a 48x30 canvas, s = 1.25, dx = 9 and dy = 0, which centers a 30px square
        // horizontally.
        translate(dx, dy) { scale(s, s, pivot = Offset.Zero) { block() } }
    }
    when (icon.id) {
        "wifi" -> dr { drawWifiSymbol(color) }
        "wifi-off" -> dr {
            // The slash is drawn after the arcs, in the same color, so it lies on top of them.
            drawWifiSymbol(color)
            drawOffSlash(color)
        }
        "signal" -> dr { drawSignalBars(color) }
        "hotspot" -> dr { drawHotspotSymbol(color) }
        "bluetooth" -> dr {
            // The path string is parsed into a Path and filled with the tint, in the same 24-unit
            // space as the hand-drawn symbols.
            drawPath(
                PathParser().parsePathString(BLUETOOTH_PATH).toPath(),
                color, style = Fill
            )
        }
        else -> dr { icon.drawSelf(this, color) }
    }
}

/** 图标绘制（仅图标）：按容器短边等比绘制，用给定颜色着色。 */
@Composable
fun BuiltinIconDraw(icon: BuiltinIcon, color: Color, modifier: Modifier = Modifier) {
    // BoxWithConstraints exposes the incoming maximum size, so the canvas can be made square. With
    // a square canvas, dx and dy in iconDrawCanvas are zero.
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val d = minOf(maxWidth, maxHeight)
        Canvas(Modifier.size(d), iconDrawCanvas(icon, color))
    }
}

/** 图标层：按 iconId 绘制内置图标，取容器短边的 72% 居中，用给定颜色。 */
@Composable
fun BuiltinIconLayer(iconId: String, color: Color, modifier: Modifier = Modifier) {
    // An unknown iconId composes nothing at all, not even an empty box.
    val icon = BuiltinIcons.byId[iconId] ?: return
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // For example, a 50dp by 40dp container gives a 28.8dp square icon, leaving a 5.6dp margin
        // on each side of the short axis.
        val core = minOf(maxWidth, maxHeight) * 0.72f
        Canvas(Modifier.size(core), iconDrawCanvas(icon, color))
    }
}

/** 纹理平铺：按 26dp 方格铺满，每格把 24 单位坐标的纹理缩放进格内。 */
@Composable
fun BuiltinPatternLayer(patternId: String, color: Color, modifier: Modifier = Modifier) {
    // An unknown patternId composes nothing, as in BuiltinIconLayer.
    val pattern = BuiltinPatterns.byId[patternId] ?: return
    val density = LocalDensity.current
    // 格尺寸 26dp
    val tilePx = with(density) { 26.dp.toPx() }
    // tilePx is computed before the draw lambda, because LocalDensity can only be read during
    // composition.
    Canvas(modifier) {
        val cellSc = tilePx / 24f // 纹理 24 单位 → 格像素
        // Rounding up covers the trailing partial cell: a width of 100px with 26px tiles gives 4
        // columns. A zero-sized canvas gives zero cells and draws nothing.
        val cols = ceil(size.width / tilePx).toInt()
        val rows = ceil(size.height / tilePx).toInt()
        // Scaling about a pivot p maps x to p + (x − p)·s, so the pivot p = x0/(1 − s) sends the
        // pattern origin to x0. At density 1, tilePx = 26, cellSc ≈ 1.083 and shrink = −12. For x0
        // = 26 the pivot is −312, and the origin maps to −312 + 312·1.083 ≈ 26.
        val shrink = 1f / (1f - cellSc) // 缩放支点系数：使纹理原点落在格左上角
        for (i in 0 until cols) for (j in 0 until rows) {
            val x0 = i * tilePx; val y0 = j * tilePx
            withTransform({
                // The clip is applied before the scale, so its rectangle is in canvas pixels. It
                // keeps anything the pattern draws outside its 24-unit square from spilling into
                // neighboring cells.
                clipRect(x0, y0, x0 + tilePx, y0 + tilePx)
                scale(cellSc, cellSc, Offset(x0 * shrink, y0 * shrink))
            }) {
                // Each cell draws the same pattern from its own corner. Whether cells join without
                // seams depends on the pattern itself repeating at 24 units.
                pattern.tile(this, color)
            }
        }
    }
}

/**
 * Swatch picker for a nullable ARGB tint. The null entry is the automatic choice, shown as a
 * transparent circle with a light outline and a label; every other entry is filled with its own
 * color. The ring marks the entry equal to selected, so a null selection highlights the automatic
 * swatch. A tap passes the entry's value through onPick.
 */
@Composable
fun BuiltinTintRow(selected: Long?, onPick: (Long?) -> Unit) {
    // null = 自动（按背景明暗取色）
    val tints: List<Long?> = listOf(
        null, 0xFFFFFFFF, 0xFF10141B, 0xFF2A6BD6,
        0xFF00C7BE, 0xFF34C759, 0xFFFF9500,
        0xFFFF3B30, 0xFFAF52DE, 0xFFFFCC00
    )
    Column(
            Modifier.sheetDimFade()
        ) {
        // The ten entries split into two rows of five. The spacer count below is zero for both
        // rows and only matters if the list length stops being a multiple of five.
        tints.chunked(5).forEach { rowChunk ->
            Row(
                Modifier.padding(horizontal = settingsRowPadding, vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowChunk.forEach { c ->
                    val sel = c == selected
                    // Modifier order matters here. The selection border comes before the 3dp
                    // padding, so it forms a ring around a 26dp swatch with a gap between them.
                    // The clip comes before the background, so the fill is circular.
                    Box(
                        Modifier
                            .size(32.dp)
                            .then(
                                if (sel) Modifier.border(2.dp, Color(0xFF9DC1FF), CircleShape) else Modifier
                            )
                            .padding(3.dp)
                            .clip(CircleShape)
                            .background(if (c == null) Color.Transparent else Color(c))
                            .then(
                                if (c == null) Modifier.border(1.dp, Color.White.copy(alpha = 0.5f), CircleShape) else Modifier
                            )
                            .clickable { onPick(c) },
                        contentAlignment = Alignment.Center
                    ) {
                        if (c == null) Text("自", color = Color.White.copy(alpha = 0.8f), fontSize = 9.sp)
                    }
                }
                repeat(5 - rowChunk.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Icon picker grouped by BuiltinIcons.categories. Each category gets a caption and rows of four
 * equal-width cells, each showing the icon drawn in white at 34dp with its name below. The cell
 * whose id equals current gets a tinted background and a border; a null current highlights
 * nothing. Tapping a cell reports its id.
 */
@Composable
fun BuiltinIconGrid(current: String?, onPick: (String) -> Unit) {
    // 按分类分组，每组 4 列折行；不足一行用空位补齐
    Column(
            Modifier.sheetDimFade()
                .padding(horizontal = settingsRowPadding, vertical = 2.dp)
        ) {
        BuiltinIcons.categories.forEach { (category: String, list) ->
            Text(
                category,
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 8.dp, bottom = 6.dp)
            )
            // Chunking restarts for each category, so any category's last row can be short.
            list.chunked(4).forEach { rowChunk ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(bottom = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    rowChunk.forEach { icon ->
                        val sel = icon.id == current
                        // weight(1f) splits the row evenly. The spacers after a short row take up
                        // the missing weights, so its cells keep the width of full rows instead of
                        // stretching.
                        Box(
                            Modifier.weight(1f),
                            contentAlignment = Alignment.Center
                        ) {
                            // The border is always applied; when unselected it has zero width and
                            // a transparent color.
                            Column(
                                Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(
                                        if (sel) Color(0xFF2A6BD6).copy(alpha = 0.28f) else Color.Transparent
                                    )
                                    .border(
                                        if (sel) 1.5.dp else 0.dp,
                                        if (sel) Color(0xFF9DC1FF) else Color.Transparent,
                                        RoundedCornerShape(12.dp)
                                    )
                                    .clickable { onPick(icon.id) }
                                    .padding(vertical = 7.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // The 34dp icon sits inside a fixed 42dp box, so every cell has
                                // the same icon area.
                                Box(Modifier.size(42.dp), contentAlignment = Alignment.Center) {
                                    BuiltinIconDraw(icon, Color.White, Modifier.size(34.dp))
                                }
                                Text(
                                    icon.name,
                                    color = Color.White.copy(alpha = 0.6f),
                                    fontSize = 9.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                    repeat(4 - rowChunk.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}

/** 纹理预览：横向 2 格，纵向按高度铺满（至少 2 格），格间坐标连续。 */
@Composable
private fun BuiltinPatternPreview(pattern: BuiltinPattern, color: Color, modifier: Modifier = Modifier) {
    // cellPx is half the width, so exactly two square columns fit across.
    Canvas(modifier) {
        val cellPx = size.width / 2f
        val cellSc = cellPx / 24f
        // Uses the same pivot rule as BuiltinPatternLayer: a pivot of x0/(1 − cellSc) maps the
        // 24-unit origin onto the cell corner.
        val shrink = 1f / (1f - cellSc)
        // At least two rows are drawn even when the height fits fewer. For example, an area 80px
        // wide and 36px tall gives cellPx = 40 and ceil(0.9) = 1, which is raised to 2.
        val rows = ceil(size.height / cellPx).toInt().coerceAtLeast(2)
        for (i in 0 until 2) for (j in 0 until rows) {
            val x0 = i * cellPx; val y0 = j * cellPx
            withTransform({
                clipRect(x0, y0, x0 + cellPx, y0 + cellPx)
                scale(cellSc, cellSc, Offset(x0 * shrink, y0 * shrink))
            }) {
                pattern.tile(this, color)
            }
        }
    }
}

/**
 * Pattern picker that shows every entry of BuiltinPatterns.all in rows of five equal cells. Each
 * cell is a 50dp dark tile with a two-column preview and the name beneath. The preview always uses
 * half-transparent white, whatever tint the user chose. The entry whose id equals current gets a
 * thicker blue border. Only the tile responds to taps, not the name.
 */
@Composable
fun BuiltinPatternGrid(current: String?, onPick: (String) -> Unit) {
    // 5 列网格：每格为纹理预览 + 名称
    Column(
            Modifier.sheetDimFade()
                .padding(horizontal = settingsRowPadding, vertical = 2.dp)
        ) {
        BuiltinPatterns.all.chunked(5).forEach { rowChunk ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowChunk.forEach { pattern ->
                    val sel = pattern.id == current
                    Column(
                        Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color(0xFF1A1F27))
                                .border(
                                    if (sel) 2.dp else 1.dp,
                                    if (sel) Color(0xFF9DC1FF) else Color.White.copy(alpha = 0.12f),
                                    RoundedCornerShape(10.dp)
                                )
                                .clickable { onPick(pattern.id) },
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The 7dp padding keeps the preview inside the rounded border.
                            BuiltinPatternPreview(
                                pattern, Color.White.copy(alpha = 0.5f),
                                Modifier
                                    .fillMaxSize()
                                    .padding(7.dp)
                            )
                        }
                        Spacer(Modifier.height(3.dp))
                        Text(
                            pattern.name,
                            color = Color.White.copy(alpha = 0.6f),
                            fontSize = 9.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // Fills a short last row with weighted spacers so its cells match the width of
                // full rows.
                repeat(5 - rowChunk.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Settings block for the background pattern. It shows a chip that clears the pattern, the pattern
 * grid that sets it, and, only while a pattern is set, the tint row for bgPatternColor. Every
 * change goes out as a copied WidgetStyle through onUpdate.
 */
@Composable
fun BuiltinPatternSection(style: WidgetStyle, onUpdate: (WidgetStyle) -> Unit) {
    SettingsDivider()
    FieldLabel("内置纹理（叠加在背景上，可无缝平铺，颜色可调）")
    ChipRow {
        // The chip shows as selected when no pattern is set, and its click does nothing in that
        // state, so onUpdate fires only when there is a pattern to remove.
        SourceChip(
            if (style.bgPattern == null) "无纹理" else "移除纹理",
            style.bgPattern == null,
            Modifier.weight(1f),
            onClick = { if (style.bgPattern != null) onUpdate(style.copy(bgPattern = null)) }
        )
    }
    // Picking the pattern that is already selected still calls onUpdate, with an equal copy.
    BuiltinPatternGrid(style.bgPattern) { onUpdate(style.copy(bgPattern = it)) }
    if (style.bgPattern != null) {
        FieldLabel("纹理颜色（自动 = 按背景明暗自动选白/黑）")
        // A null from the tint row, its automatic entry, is stored as-is in bgPatternColor.
        BuiltinTintRow(style.bgPatternColor) { onUpdate(style.copy(bgPatternColor = it)) }
    }
}

/**
 * Gradient presets in rows of two, each tile painted with its own linear gradient and labeled with
 * the preset name. A tile shows as selected when style.gradient equals its spec, and tapping it
 * applies the preset through onUpdate.
 */
@Composable
fun GradientPresetSection(style: WidgetStyle, onUpdate: (WidgetStyle) -> Unit) {
    SettingsDivider()
    FieldLabel("渐变预设（点击即套用）")
    Column(
            Modifier.sheetDimFade()
                .padding(horizontal = settingsRowPadding, vertical = 4.dp)
        ) {
        GradientPresets.all.chunked(2).forEach { rowChunk ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowChunk.forEach { preset ->
                    val sel = style.gradient == preset.spec
                    // The click clears bgColor and bgImageFileName while setting the gradient.
                    // bgColor has to be cleared because effectiveBgLuma prefers a solid color over
                    // a gradient, so otherwise the preset would not decide the automatic colors.
                    Box(
                        Modifier
                            .weight(1f)
                            .height(44.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                Brush.linearGradient(
                                    listOf(
                                        Color(preset.spec.startColor),
                                        Color(preset.spec.endColor)
                                    )
                                )
                            )
                            .border(
                                if (sel) 2.dp else 1.dp,
                                if (sel) Color(0xFF9DC1FF) else Color.White.copy(alpha = 0.14f),
                                RoundedCornerShape(10.dp)
                            )
                            .clickable { onUpdate(style.copy(bgColor = null, gradient = preset.spec, bgImageFileName = null)) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            preset.name,
                            color = Color.White,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
                // With an odd number of presets, the last row gets one spacer so its single tile
                // stays half width.
                repeat(2 - rowChunk.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/* ---- 图标绘制工具（24x24 坐标）---- */

internal fun DrawScope.drawOffSlash(color: Color) {
    // The slash runs from (4.2, 4.2) to (19.8, 19.8), symmetric about the center (12, 12), with
    // the same 2.1 stroke width as the arcs.
    drawLine(
        color,
        Offset(4.2f, 4.2f), Offset(19.8f, 19.8f),
        strokeWidth = 2.1f,
        cap = StrokeCap.Round
    )
}

/** Wi-Fi 符号：三条同心弧线 + 圆点。 */
internal fun DrawScope.drawWifiSymbol(color: Color) {
    // 半径 4.5/7/9.5 的同心弧，圆心 (12,13)
    val specs = listOf(4.5f, 7f, 9.5f)
    // Angles run clockwise from the positive x axis, so a 110° sweep from 215° ends at 325° and is
    // centered on 270°, straight up. The arcs therefore open upward above the dot, and the outer
    // arc reaches y = 13 − 9.5 = 3.5.
    specs.forEach { r ->
        drawArc(
            color,
            startAngle = 215f, sweepAngle = 110f, useCenter = false,
            topLeft = Offset(12f - r, 13f - r), size = Size(r * 2, r * 2),
            style = Stroke(width = 2.1f, cap = StrokeCap.Round)
        )
    }
    // The dot sits at the shared arc center (12, 13).
    drawCircle(color, 1.3f, Offset(12f, 13f))
}

/** 信号柱：四根等宽、底边对齐的阶梯柱。 */
internal fun DrawScope.drawSignalBars(color: Color) {
    val widths = 3.6f
    val heights = floatArrayOf(8f, 11f, 14f, 17f)
    // Bars are 3.6 wide with a 1.6 gap, so x = 2.5 + i·5.2 gives 2.5, 7.7, 12.9 and 18.1, and the
    // last bar ends at 21.7. Every bar's bottom is at y = 22, and the tops fall at 14, 11, 8 and
    // 5.
    heights.forEachIndexed { i, h ->
        val x = 2.5f + i * (widths + 1.6f)
        drawRoundRect(color, Offset(x, 22f - h), Size(widths, h), CornerRadius(1f))
    }
}

/** 热点符号：中心点 + 上下两组弧线。 */
internal fun DrawScope.drawHotspotSymbol(color: Color) {
    // The dot at (12, 12) is the common center of all the arcs.
    drawCircle(color, 1.4f, Offset(12f, 12f))
    // For each radius, one arc spans 235° to 305°, centered straight up, and the other spans 55°
    // to 125°, centered straight down. This gives mirrored pairs above and below the dot.
    listOf(4.2f, 7.6f).forEach { r ->
        drawArc(
            color, startAngle = 235f, sweepAngle = 70f, useCenter = false,
            topLeft = Offset(12f - r, 12f - r), size = Size(r * 2, r * 2),
            style = Stroke(width = 2.1f, cap = StrokeCap.Round)
        )
        drawArc(
            color, startAngle = 55f, sweepAngle = 70f, useCenter = false,
            topLeft = Offset(12f - r, 12f - r), size = Size(r * 2, r * 2),
            style = Stroke(width = 2.1f, cap = StrokeCap.Round)
        )
    }
}

/** 在圆心 (cx,cy)、半径 r、方向 angleDeg（0=右，90=下）处画指向切向（angleDeg+90°）的实心三角箭头。 */
internal fun DrawScope.drawArrowHead(color: Color, cx: Float, cy: Float, r: Float, angleDeg: Float) {
    // The point named tip is where the ray at angleDeg meets the circle. It becomes the midpoint
    // of the triangle's base, not its apex.
    val rad = Math.toRadians(angleDeg.toDouble())
    val tipX = cx + kotlin.math.cos(rad).toFloat() * r
    val tipY = cy + kotlin.math.sin(rad).toFloat() * r
    val spread = Math.toRadians((angleDeg + 90).toDouble())
    val aw = 2.6f // 箭头尖端到底边的长度
    // p1, the apex, lies 2.6 units from that point along angleDeg + 90°, the tangent direction.
    val p1x = tipX + kotlin.math.cos(spread).toFloat() * aw
    val p1y = tipY + kotlin.math.sin(spread).toFloat() * aw
    // spread + 90° equals angleDeg + 180°, so (hx, hy) runs along the radius. The base therefore
    // extends 1.5 units on each side of the circle point, 3 units wide, across the tangent.
    val hx = kotlin.math.cos(spread + Math.PI / 2).toFloat() * 1.5f
    val hy = kotlin.math.sin(spread + Math.PI / 2).toFloat() * 1.5f
    // 三角实底：尖端 + 底边两点
    val head2 = Path().apply {
        // Worked example: cx = cy = 12, r = 6, angleDeg = 0 gives base center (18, 12), apex (18,
        // 14.6) and base corners at about (16.5, 12) and (19.5, 12). That is an arrow pointing
        // down, which is clockwise at that point of the circle.
        moveTo(p1x, p1y)
        lineTo(tipX + hx, tipY + hy); lineTo(tipX - hx, tipY - hy); close()
    }
    // drawPath is called with its default fill style, so the closed triangle is solid.
    drawPath(head2, color)
}
