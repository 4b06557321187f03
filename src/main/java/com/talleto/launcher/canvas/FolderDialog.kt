package com.talleto.launcher.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.widget.StyledContainer
import kotlin.math.roundToInt

/** 展开面板中单个子图标的宽度 ( dp ) */
private val ChildIconSize = 60.dp
/** 展开面板的一行列数 — 用来计算面板宽度 */
private const val ColsInFolder = 4

/**
 * 文件夹展开面板: 面板从文件夹 icon 的位置和尺寸过渡扩展成以文件夹 icon 中心为中心的大面板,
 * 预览宫格淡出, 面板内容 (标题栏 / 子图标列表) 淡入 —— 关闭时反向收缩。
 * [progress] 0~1: 0 = 文件夹 icon 状态, 1 = 完整大面板。
 */
@Composable
fun FolderExpandOverlay(
    folder: WidgetData,
    progress: () -> Float,
    editMode: Boolean,
    onOpenChild: (WidgetData) -> Unit,
    onRemoveChild: (childId: String) -> Unit,
    onEditFolder: () -> Unit,
    onClose: () -> Unit,
    pickMode: Boolean = false,
    pickedIds: Set<String> = emptySet(),
    onTogglePick: (String) -> Unit = {},
) {
    val density = LocalDensity.current
    // Keyed on folder.id, so opening another folder resets organizing to editMode. A later change
    // of editMode for the same folder does not reset it.
    var isOrganizing by remember(folder.id) { mutableStateOf(editMode) }
    // Hidden children are listed, and counted in the title, only in edit mode.
    val visibleChildren =
        if (editMode) folder.children else folder.children.filter { !it.hidden }

    // 面板尺寸 : 4 列网格 + 标题栏, 高度上限 560dp (超出部分可滚动)
    val itemHeight = 86.dp               // 每行高度: 图标 + 文案 + 间距
    // Row count is the ceiling of children / 4, floored at one row so an empty folder still opens
    // a usable panel. For example, 9 children give (9 + 3) / 4 = 3 rows, which is 258dp.
    val colHeight = itemHeight * ((visibleChildren.size.coerceAtLeast(1) + 3) / 4)
    // 4 × 60 + 3 × 12 + 32 = 308dp.
    val panelW = ChildIconSize * ColsInFolder + 12.dp * (ColsInFolder - 1) + 32.dp
    // Height is the 46dp title area plus the rows plus 32dp of vertical slack, capped at 560dp.
    // For example, 3 rows give 46 + 258 + 32 = 336dp. Past the cap, the child list scrolls.
    val panelH = minOf(46.dp + colHeight + 32.dp, 560.dp)
    val panelWpx = with(density) { panelW.toPx() }
    val panelHpx = with(density) { panelH.toPx() }

    // 展开面板在画布坐标系中居中到文件夹 icon 的中心
    val tx = (folder.x + folder.width / 2f) - panelWpx / 2f
    val ty = (folder.y + folder.height / 2f) - panelHpx / 2f
    // fullRound gives half the shorter side, in the same px units as folder.width and
    // folder.height.
    val smallRadius = with(density) { if (folder.style.fullRound) minOf(folder.width, folder.height) / 2f else folder.style.cornerRadius }
    val bigRadius = with(density) { 26.dp.toPx() }
    val hasSkin = folder.style.bgImageFileName != null || folder.style.gradient != null
    val smallColor = folder.style.bgColor?.let { Color(it) } ?: Color(0x33161A22)
    // Skinned folders keep their own colour so the image or gradient is not covered. Otherwise the
    // fill darkens to a near-opaque panel.
    val bigColor = if (hasSkin) smallColor else Color(0xF2161A22)

    Box(
        modifier = Modifier
            .offset {
                // progress is read inside the offset, graphicsLayer and drawBehind lambdas, so the
                // animation runs in the layout and draw phases without recomposing. Clamping keeps
                // every interpolation between its two endpoints.
                val p = progress().coerceIn(0f, 1f)
                IntOffset(
                    (folder.x + (tx - folder.x) * p).roundToInt(),
                    (folder.y + (ty - folder.y) * p).roundToInt(),
                )
            }
            .size(panelW, panelH)
            .graphicsLayer {
                val p = progress().coerceIn(0f, 1f)
                // Layout always reserves the full panel size. The scale then shrinks it so that at
                // p = 0 it covers exactly the folder icon's width and height, growing linearly to
                // 1:1 at p = 1.
                val curW = folder.width + (panelWpx - folder.width) * p
                val curH = folder.height + (panelHpx - folder.height) * p
                scaleX = curW / panelWpx
                scaleY = curH / panelHpx
                // A top-left origin keeps the scaled box anchored at the point set by offset. A
                // centred origin would shift it by half the size difference.
                transformOrigin = TransformOrigin(0f, 0f)
                shape = RoundedCornerShape(smallRadius + (bigRadius - smallRadius) * p)
                clip = true
            }
            .drawBehind {
                val p = progress().coerceIn(0f, 1f)
                drawRect(lerp(smallColor, bigColor, p))
            }
            .pointerInput(folder.id) { detectTapGestures { /* 吞掉点击, 不穿透面板 */ } },
    ) {
        // bgColor and shadow are stripped because the background is already painted, interpolated,
        // by drawBehind. A shadow would also be cut off by the clipped layer.
        StyledContainer(
            folder.copy(style = folder.style.copy(bgColor = null, shadowRadius = 0f)),
            Modifier.fillMaxSize(),
            RoundedCornerShape(26.dp),
        ) {
            // 预览宫格 (随 progress 淡出)
            FolderPreviewGrid(
                children = visibleChildren,
                modifier = Modifier.fillMaxSize().graphicsLayer { alpha = (0.45f - progress() * 1.5f).coerceAtLeast(0f) },
            )

            // 面板内容 (随 progress 淡入)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = ((progress() - 0.35f) * 1.9f).coerceIn(0f, 1f) }
                    .padding(horizontal = 18.dp, vertical = 12.dp),
            ) {
                // 标题栏
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = folder.label ?: "文件夹",
                        color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Text("共 ${visibleChildren.size} 项", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
                    Spacer(Modifier.width(10.dp))
                    // Pick mode replaces the organize and edit buttons with a toggle that picks
                    // the whole folder.
                    if (pickMode) {
                        // 把 "整个文件夹" 当一个图标选入
                        val folderPicked = folder.id in pickedIds
                        Text(
                            "整个文件夹",
                            color = if (folderPicked) Color(0xFF1C2230) else Color(0xFF9DC1FF),
                            fontSize = 13.sp, fontWeight = FontWeight.Medium,
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (folderPicked) Color(0xFF9DC1FF) else Color(0x339DC1FF))
                                .clickable { onTogglePick(folder.id) }
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                        )
                    } else {
                        Text(
                            if (isOrganizing) "完成" else "整理",
                            color = if (isOrganizing) Color(0xFFFFB340) else Color(0xFF9DC1FF),
                            fontSize = 13.sp, fontWeight = FontWeight.Medium,
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .clickable { isOrganizing = !isOrganizing }
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                        )
                        if (editMode) {
                            Text(
                                "编辑",
                                color = Color(0xFF9DC1FF), fontSize = 13.sp, fontWeight = FontWeight.Medium,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(12.dp))
                                    .clickable { onEditFolder() }
                                    .padding(horizontal = 10.dp, vertical = 4.dp),
                            )
                        }
                    }
                    Text(
                        if (pickMode) "收起" else "关闭",
                        color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onClose() }
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                    )
                }

                Spacer(Modifier.height(10.dp))

                // 子图标列表 (可滚动)
                Column(
                    Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()),
                ) {
                    // Rows of ColsInFolder. The last row is padded with spacers so its cells line
                    // up with the rows above.
                    visibleChildren
                        .chunked(ColsInFolder)
                        .forEach { rowItems ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceEvenly,
                                verticalAlignment = Alignment.Top,
                            ) {
                                rowItems.forEach { c ->
                                    FolderChildCell(
                                        child = c, isOrganizing = isOrganizing && !pickMode,
                                        isPicked = pickMode && c.id in pickedIds,
                                        onClick = { if (pickMode) onTogglePick(c.id) else onOpenChild(c) },
                                        onRemove = { onRemoveChild(c.id) },
                                    )
                                }
                                // 补空位, 保持末行对齐
                                repeat(ColsInFolder - rowItems.size) { Spacer(Modifier.width(ChildIconSize + 4.dp)) }
                            }
                            Spacer(Modifier.height(10.dp))
                        }
                }

                // The hint follows the same condition as the × controls on the cells.
                if (isOrganizing && !pickMode) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "点图标右上角 × 移出到画布",
                        color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    )
                }
            }
        }
    }
}
