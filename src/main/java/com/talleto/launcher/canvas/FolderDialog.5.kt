package com.talleto.launcher.canvas

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.WidgetData
import kotlin.math.ceil
import kotlin.math.roundToInt

private enum class BubbleSide { LEFT, RIGHT, UP, DOWN }

/**
 * 坞栏文件夹气泡：紧贴坞栏格子、指向它的浮层。
 *
 * 方向自适应 —— 按各方向的实际可用空间选择：
 *   - 坞栏横放时优先上下方展开，上下都放不下时才往侧边躲闪；
 *   - 坞栏竖放时优先左右方展开，左右都放不下时才上下躲闪。
 *
 * 点气泡外任意处关闭；收纳框内可滚动。
 */
@Composable
fun DockFolderBubble(
    folder: WidgetData,
    anchor: Rect,
    barHorizontal: Boolean,
    editMode: Boolean = false,
    pickMode: Boolean = false,
    pickedIds: Set<String> = emptySet(),
    onTogglePick: (String) -> Unit = {},
    onOpenChild: (WidgetData) -> Unit,
    onRemoveChild: (String) -> Unit = {},
    onClose: () -> Unit,
) {
    // Edit and pick modes list every child, including hidden ones.
    val density = LocalDensity.current
    // 编辑/选取模式显示全部子项；普通模式滤掉隐藏项。
    val children = if (editMode || pickMode) folder.children else folder.children.filter { !it.hidden }

    // Everything below is in px; it converts back to dp only for modifiers.
    with(density) {
        val figmaGap = 8.dp.toPx()
        val arrowH = 9.dp.toPx()
        val arrowHalf = 11.dp.toPx()
        val radius = 20.dp.toPx()
        val titleH = 40.dp.toPx()
        val colH = 88.dp.toPx()
        val pad = 14.dp.toPx()
        val margin = 10.dp.toPx()
        val cell = 68.dp.toPx()
        // Sizes from constraints are in px and are compared directly with anchor, so anchor must
        // be given in this box's coordinate space.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                // 透明遮罩：点文件夹气泡外任意处 = 关闭。
                .pointerInput(folder.id) { detectTapGestures { onClose() } }
        ) {
            val vw = constraints.maxWidth.toFloat()
            val vh = constraints.maxHeight.toFloat()
            val cols = 4
            // An empty folder still reserves one row so the "空" placeholder has room; 5 children
            // give ceil(5/4) = 2 rows.
            val rows = ceil(maxOf(children.size, 1) / cols.toFloat()).toInt()
            // The natural width is 4 × 68dp + 2 × 14dp = 300dp, capped at the viewport minus both
            // margins; the 120px floor keeps the width positive on a very narrow viewport.
            val panelW = minOf(cell * cols + pad * 2, maxOf(vw - margin * 2, 120f))
            // With 2 rows the natural height is 40 + 2 × 88 + 2 × 14 = 244dp, capped like the
            // width with a 160px floor; when capped, the grid below scrolls.
            val panelH =
                minOf(titleH + rows * colH + pad * 2, maxOf(vh - margin * 2, 160f))

            // Room on each side of the anchor after the gap, the arrow and the screen margin; it
            // can be negative when the anchor is near an edge.
            val freeLeft = anchor.left - figmaGap - arrowH - margin
            val freeRight = vw - anchor.right - figmaGap - arrowH - margin
            val freeTop = anchor.top - figmaGap - arrowH - margin
            val freeBottom = vh - anchor.bottom - figmaGap - arrowH - margin

            // 先试与坞栏垂直的方向（空间大的一侧在前），放不下再往另一轴躲。
            val order = mutableListOf<BubbleSide>()
            if (barHorizontal) {
                if (freeTop >= freeBottom) {
                    order += BubbleSide.UP; order += BubbleSide.DOWN
                } else {
                    order += BubbleSide.DOWN; order += BubbleSide.UP
                }
                if (freeRight >= freeLeft) {
                    order += BubbleSide.RIGHT; order += BubbleSide.LEFT
                } else {
                    order += BubbleSide.LEFT; order += BubbleSide.RIGHT
                }
            } else {
                if (freeRight >= freeLeft) {
                    order += BubbleSide.RIGHT; order += BubbleSide.LEFT
                } else {
                    order += BubbleSide.LEFT; order += BubbleSide.RIGHT
                }
                if (freeTop >= freeBottom) {
                    order += BubbleSide.UP; order += BubbleSide.DOWN
                } else {
                    order += BubbleSide.DOWN; order += BubbleSide.UP
                }
            }
            // Take the first side in priority order where the whole panel fits along that axis.
            val preferred = order.firstOrNull { side ->
                when (side) {
                    BubbleSide.LEFT -> freeLeft >= panelW
                    BubbleSide.RIGHT -> freeRight >= panelW
                    BubbleSide.UP -> freeTop >= panelH
                    BubbleSide.DOWN -> freeBottom >= panelH
                }
            } ?: order.first() // 四个方向都放不下：沿用最优方向，靠下面的 coerceIn 圈在屏内

            val horizontal = preferred == BubbleSide.LEFT || preferred == BubbleSide.RIGHT
            // The arrow adds to the wrapper only along the axis it points on, so the wrapper is
            // panel plus arrowH on that one axis.
            val wrapW = panelW + if (horizontal) arrowH else 0f
            val wrapH = panelH + if (horizontal) 0f else arrowH
            // Leading inset exists only when the arrow sits before the panel: RIGHT puts it at the
            // left edge and DOWN at the top. For LEFT and UP the arrow lies past the panel's far
            // edge.
            val arrowPadW = if (preferred == BubbleSide.RIGHT) arrowH else 0f
            val arrowPadH = if (preferred == BubbleSide.DOWN) arrowH else 0f

            // The maxOf keeps the upper bound at or above margin, because coerceIn throws when max
            // < min, which happens when the wrapper is wider than the viewport.
            val rawX = when (preferred) {
                BubbleSide.LEFT -> anchor.left - figmaGap - wrapW
                BubbleSide.RIGHT -> anchor.right + figmaGap
                else -> anchor.center.x - wrapW / 2f
            }.coerceIn(margin, maxOf(vw - wrapW - margin, margin))
            val rawY = when (preferred) {
                BubbleSide.UP -> anchor.top - figmaGap - wrapH
                BubbleSide.DOWN -> anchor.bottom + figmaGap
                else -> anchor.center.y - wrapH / 2f
            }.coerceIn(margin, maxOf(vh - wrapH - margin, margin))

            // The arrow tracks the anchor centre in panel-local coordinates. It is clamped radius
            // + arrowHalf from each end so its base never overlaps a rounded corner. arrowX is
            // drawn only for UP/DOWN and arrowY only for LEFT/RIGHT.
            val arrowX = (anchor.center.x - rawX - arrowPadW)
                .coerceIn(radius + arrowHalf, maxOf(panelW - radius - arrowHalf, radius + arrowHalf))
            val arrowY = (anchor.center.y - rawY - arrowPadH)
                .coerceIn(radius + arrowHalf, maxOf(panelH - radius - arrowHalf, radius + arrowHalf))

            // The padding further down shrinks the content to exactly the panel rectangle, leaving
            // the arrow strip empty on whichever side it is drawn.
            Column(
                Modifier
                    .offset { IntOffset(rawX.roundToInt(), rawY.roundToInt()) }
                    .size(with(density) { wrapW.toDp() }, with(density) { wrapH.toDp() })
                    .drawBehind {
                        // 背景 rgba(32,32,38,0.96)：圆角面板 + 指向锚点的三角箭头。
                        val fill = Color(0xF5202026)
                        // The triangle base sits on the panel edge that faces the anchor, and its
                        // tip reaches arrowH further out toward the anchor.
                        val body = when (preferred) {
                            BubbleSide.LEFT -> Path().apply {
                                addRoundRect(RoundRect(arrowPadW, 0f, arrowPadW + panelW, panelH,
                                    CornerRadius(radius)))
                                moveTo(arrowPadW + panelW, arrowY - arrowHalf)
                                lineTo(arrowPadW + panelW + arrowH, arrowY)
                                lineTo(arrowPadW + panelW, arrowY + arrowHalf)
                                close()
                            }
                            BubbleSide.RIGHT -> Path().apply {
                                addRoundRect(RoundRect(arrowPadW, 0f, arrowPadW + panelW, panelH,
                                    CornerRadius(radius)))
                                moveTo(arrowPadW, arrowY - arrowHalf)
                                lineTo(arrowPadW - arrowH, arrowY)
                                lineTo(arrowPadW, arrowY + arrowHalf)
                                close()
                            }
                            BubbleSide.UP -> Path().apply {
                                addRoundRect(RoundRect(0f, arrowPadH, panelW, arrowPadH + panelH,
                                    CornerRadius(radius)))
                                moveTo(arrowX - arrowHalf, arrowPadH + panelH)
                                lineTo(arrowX, arrowPadH + panelH + arrowH)
                                lineTo(arrowX + arrowHalf, arrowPadH + panelH)
                                close()
                            }
                            BubbleSide.DOWN -> Path().apply {
                                addRoundRect(RoundRect(0f, arrowPadH, panelW, arrowPadH + panelH,
                                    CornerRadius(radius)))
                                moveTo(arrowX - arrowHalf, arrowPadH)
                                lineTo(arrowX, arrowPadH - arrowH)
                                lineTo(arrowX + arrowHalf, arrowPadH)
                                close()
                            }
                        }
                        drawPath(body, fill)
                    }
                    // 吞掉气泡内的点按，不让外层遮罩关闭。
                    .pointerInput(folder.id) { detectTapGestures { } }
                    .padding(
                        start = with(density) { arrowPadW.toDp() },
                        top = with(density) { arrowPadH.toDp() },
                        end = with(density) { (wrapW - arrowPadW - panelW).toDp() },
                        bottom = with(density) { (wrapH - arrowPadH - panelH).toDp() },
                    )
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(with(density) { titleH.toDp() })
                        .padding(start = 16.dp, end = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        folder.label ?: "文件夹",
                        Modifier.weight(1f),
                        color = Color.White, fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold, maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Counts come from folder.children, so in normal mode hidden items are counted
                    // even though they are filtered out of the grid.
                    Text(
                        if (pickMode) "共 ${folder.children.size} 项 · 点选为目标"
                        else if (editMode) "共 ${folder.children.size} 项 · 点 × 移出"
                        else "共 ${folder.children.size} 项",
                        color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "关闭",
                        Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .clickable(onClick = onClose)
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp
                    )
                }
                // The weight takes whatever height is left after the title, so the capped panelH
                // makes this area scroll instead of overflowing.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = with(density) { pad.toDp() })
                ) {
                    if (children.isEmpty()) {
                        Text(
                            "空", Modifier.fillMaxWidth().padding(vertical = 20.dp),
                            color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                    children.chunked(cols).forEach { row ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            row.forEach { child ->
                                FolderChildCell(
                                    child,
                                    editMode && !pickMode,
                                    pickMode && pickedIds.contains(child.id),
                                    {
                                        // In pick mode a tap toggles selection by id instead of
                                        // opening the child.
                                        if (pickMode) onTogglePick(child.id) else onOpenChild(child)
                                    },
                                    { onRemoveChild(child.id) },
                                )
                            }
                            // Pads a short last row with cell-wide spacers so SpaceEvenly keeps
                            // its cells aligned with the full rows above.
                            repeat(cols - row.size) {
                                Spacer(Modifier.width(with(density) { cell.toDp() }))
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
        }
    }
}
