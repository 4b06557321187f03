/*
 * Shows a folder's children in one of two overlays. FolderExpandOverlay grows a panel out of the
 * folder's own rectangle on the canvas. DockFolderBubble places a bubble next to a dock cell, with
 * an arrow pointing at that cell. Both lay children out four per row through FolderChildCell. Each
 * can run in pick mode, where taps toggle ids through onTogglePick, or in a removal mode, where a
 * × badge calls the remove callback with the child id. The expanding panel reads its progress
 * lambda only inside offset, graphicsLayer and drawBehind blocks. Changing progress therefore
 * moves, scales and recolours the panel during layout and draw without recomposing.
 * FolderPreviewGrid and PreviewIcon draw the collapsed 2x2 preview that fades out as the panel
 * opens.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.AppIcon
import com.talleto.launcher.widget.ForegroundIconLayer
import com.talleto.launcher.widget.StyledContainer
import com.talleto.launcher.widget.hasForegroundOverride
import kotlin.math.ceil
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
    // Needed to turn dp sizes into pixels, because the folder's x, y, width and height are
    // combined with pixel values throughout.
    val density = LocalDensity.current
    // Keyed on folder.id, so organizing starts equal to editMode each time a different folder
    // opens. A later change to editMode does not reset it while the same folder stays open.
    var isOrganizing by remember(folder.id) { mutableStateOf(editMode) }
    // In edit mode hidden children are listed too, so they can still be managed. The header count,
    // the preview grid and the cell rows all use this one list.
    val visibleChildren =
        if (editMode) folder.children else folder.children.filter { !it.hidden }

    // 面板尺寸 : 4 列网格 + 标题栏, 高度上限 560dp (超出部分可滚动)
    val itemHeight = 86.dp               // 每行高度: 图标 + 文案 + 间距
    // Row count is ceil(n / 4) computed as (n + 3) / 4, with n raised to at least 1. An empty
    // folder still gets one row of height. For example, 5 children give (5 + 3) / 4 = 2 rows, so
    // 172dp.
    val colHeight = itemHeight * ((visibleChildren.size.coerceAtLeast(1) + 3) / 4)
    // Works out to 60 × 4 + 12 × 3 + 32 = 308dp: four icon columns, three gaps and the outer
    // padding.
    val panelW = ChildIconSize * ColsInFolder + 12.dp * (ColsInFolder - 1) + 32.dp
    // Header allowance plus rows plus padding. Two rows give 46 + 172 + 32 = 250dp. The 560dp cap
    // is reached from six rows (21 or more children); past that the inner list scrolls.
    val panelH = minOf(46.dp + colHeight + 32.dp, 560.dp)
    val panelWpx = with(density) { panelW.toPx() }
    val panelHpx = with(density) { panelH.toPx() }

    // 展开面板在画布坐标系中居中到文件夹 icon 的中心
    val tx = (folder.x + folder.width / 2f) - panelWpx / 2f
    // Example: folder.y = 1000 px, height = 200 px, panelHpx = 750 px gives ty = 1100 − 375 = 725
    // px.
    val ty = (folder.y + folder.height / 2f) - panelHpx / 2f
    // Corner radius in pixels at progress 0. A fullRound style uses half the shorter side, giving
    // a pill or circle; otherwise style.cornerRadius is used as it stands.
    val smallRadius = with(density) { if (folder.style.fullRound) minOf(folder.width, folder.height) / 2f else folder.style.cornerRadius }
    // Pixel radius at progress 1. Both radii go to the Float overload of RoundedCornerShape, which
    // takes pixels.
    val bigRadius = with(density) { 26.dp.toPx() }
    // With a background image or gradient, the open panel keeps the icon's own colour instead of
    // switching to the near-opaque dark fill, which would hide the skin.
    val hasSkin = folder.style.bgImageFileName != null || folder.style.gradient != null
    // Falls back to a translucent dark tint when the style has no bgColor.
    val smallColor = folder.style.bgColor?.let { Color(it) } ?: Color(0x33161A22)
    val bigColor = if (hasSkin) smallColor else Color(0xF2161A22)

    // The Box always has full panel size. The offset moves its top-left from (folder.x, folder.y)
    // to (tx, ty), and graphicsLayer scales it so at p = 0 it covers exactly the folder icon's
    // rectangle.
    Box(
        modifier = Modifier
            .offset {
                // Clamped so an animation that overshoots cannot push the panel past the icon or
                // the full panel.
                val p = progress().coerceIn(0f, 1f)
                IntOffset(
                    (folder.x + (tx - folder.x) * p).roundToInt(),
                    (folder.y + (ty - folder.y) * p).roundToInt(),
                )
            }
            .size(panelW, panelH)
            .graphicsLayer {
                val p = progress().coerceIn(0f, 1f)
                // Current visual size, linearly interpolated. Example: width 150 px, panelWpx 900
                // px, p = 0.5 gives curW = 525 px, so scaleX = 525 / 900 ≈ 0.58.
                val curW = folder.width + (panelWpx - folder.width) * p
                val curH = folder.height + (panelHpx - folder.height) * p
                scaleX = curW / panelWpx
                scaleY = curH / panelHpx
                // A top-left origin makes the scaled layer start at the offset point, so offset
                // and scale together track the interpolated rectangle.
                transformOrigin = TransformOrigin(0f, 0f)
                // The corner radius is interpolated in pixels; clip = true keeps the children and
                // the background inside that rounded shape.
                shape = RoundedCornerShape(smallRadius + (bigRadius - smallRadius) * p)
                clip = true
            }
            .drawBehind {
                val p = progress().coerceIn(0f, 1f)
                // The fill colour is blended here at draw time, so a changing progress only
                // redraws.
                drawRect(lerp(smallColor, bigColor, p))
            }
            .pointerInput(folder.id) { detectTapGestures { /* 吞掉点击, 不穿透面板 */ } },
    ) {
        // StyledContainer gets a copy with bgColor removed, because drawBehind already paints the
        // blended colour, and with shadow turned off; the image or gradient skin still comes from
        // the style. Preview alpha is 0.45 − 1.5p, which reaches 0 at p = 0.3. Content alpha is (p
        // − 0.35) × 1.9, which starts at p = 0.35 and is full near p = 0.88. The two layers are
        // never visible at the same time.
        StyledContainer(
            folder.copy(style = folder.style.copy(bgColor = null, shadow = false)),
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
                    // Falls back to a default title when the folder has no label.
                    Text(
                        text = folder.label ?: "文件夹",
                        color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    // Counts visibleChildren, so in edit mode hidden children are included.
                    Text("共 ${visibleChildren.size} 项", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
                    Spacer(Modifier.width(10.dp))
                    // Pick mode replaces the organize and edit buttons with a toggle that picks
                    // the folder as a whole.
                    if (pickMode) {
                        // 把 "整个文件夹" 当一个图标选入
                        val folderPicked = folder.id in pickedIds
                        // Passes folder.id to the same onTogglePick used for child ids, so the
                        // caller tells folder and child apart only by id. Colours invert when
                        // picked.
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
                        // Flips only the local isOrganizing state. Nothing is reported to the
                        // caller, and the × badges appear or disappear from it.
                        Text(
                            if (isOrganizing) "完成" else "整理",
                            color = if (isOrganizing) Color(0xFFFFB340) else Color(0xFF9DC1FF),
                            fontSize = 13.sp, fontWeight = FontWeight.Medium,
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .clickable { isOrganizing = !isOrganizing }
                                .padding(horizontal = 10.dp, vertical = 4.dp),
                        )
                        // The button that calls onEditFolder is shown only when the caller is in
                        // edit mode, not merely while organizing.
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
                    // The label changes in pick mode, but both labels call the same onClose.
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
                    // Rows of four; the last row may be shorter.
                    visibleChildren
                        .chunked(ColsInFolder)
                        .forEach { rowItems ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceEvenly,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Cells get removal badges only while organizing outside pick
                                // mode. A tap toggles the pick in pick mode and otherwise opens
                                // the child. Filler spacers are ChildIconSize + 8 = 68dp wide,
                                // matching a cell (a 56dp label plus 6dp padding on each side), so
                                // SpaceEvenly spaces a short last row like a full one.
                                rowItems.forEach { c ->
                                    FolderChildCell(
                                        child = c, editMode = isOrganizing && !pickMode,
                                        picked = pickMode && c.id in pickedIds,
                                        onOpen = { if (pickMode) onTogglePick(c.id) else onOpenChild(c) },
                                        onRemove = { onRemoveChild(c.id) },
                                    )
                                }
                                // 补空位, 保持末行对齐
                                repeat(ColsInFolder - rowItems.size) { Spacer(Modifier.width(ChildIconSize + 8.dp)) }
                            }
                            // A 10dp gap below every row, including the last.
                            Spacer(Modifier.height(10.dp))
                        }
                }

                // The removal hint appears only when × badges can appear, the same condition
                // passed to the cells.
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

/** Lays out the first four children as a 2x2 grid of preview icons sized from the available space. */
@Composable
private fun FolderPreviewGrid(children: List<WidgetData>, modifier: Modifier = Modifier) {
    // Needed to turn the pixel constraints into a dp icon size.
    val density = LocalDensity.current
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        // At most four children are previewed; the rest are not drawn.
        val items = children.take(4)
        val cw = constraints.maxWidth.toFloat()
        val ch = constraints.maxHeight.toFloat()
        // Nothing is drawn for an empty folder or a zero-sized area, which avoids icons of zero or
        // negative size.
        if (items.isEmpty() || cw <= 0f || ch <= 0f) {
            return@BoxWithConstraints
        }
        // Each icon side is 28% of the shorter side. A 900 × 600 px area gives 168 px icons, and
        // the gap is 16% of that. The whole grid spans about 60% of the shorter side.
        val gridSide = minOf(cw, ch) * 0.28f
        val iconSide = density.run { (gridSide).toDp() }
        val gap = iconSide * 0.16f
        Column(
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                // getOrNull lets one to three children leave empty slots; with two or fewer
                // children the second row is empty.
                items.getOrNull(0)?.let { PreviewIcon(it, iconSide) }
                items.getOrNull(1)?.let { PreviewIcon(it, iconSide) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
                items.getOrNull(2)?.let { PreviewIcon(it, iconSide) }
                items.getOrNull(3)?.let { PreviewIcon(it, iconSide) }
            }
        }
    }
}

// The PreviewIcon composable draws a small preview of a widget:
// an app icon when the widget has a package name, otherwise a coloured
// tile carrying a one-character label.

@Composable
private fun PreviewIcon(data: WidgetData, sizeDp: Dp) {
    // The app icon is used only for APP widgets with a non-blank package. An APP widget without
    // one falls into the tile branch and gets the fallback colour and glyph.
    if (data.type == WidgetType.APP && !data.packageName.isNullOrBlank()) {
        // A foreground override in the style replaces the installed app's icon.
        if (hasForegroundOverride(data.style)) {
            // The corner radius is 24% of the icon size, so the rounding scales with the preview.
            ForegroundIconLayer(data.style, Modifier.size(sizeDp).clip(RoundedCornerShape(sizeDp * 0.24f)))
        } else {
            AppIcon(
                data.packageName,
                modifier = Modifier.size(sizeDp).clip(RoundedCornerShape(sizeDp * 0.24f))
            )
        }
    } else {
        // Colour per widget type; any type not listed gets orange. FolderChildCell repeats this
        // table, so the two must be edited together.
        val color = when (data.type) {
            WidgetType.TEXT -> Color(0xFF8E8E93)
            WidgetType.IMAGE -> Color(0xFF34C759)
            WidgetType.BUTTON -> Color(0xFF2A6BD6)
            WidgetType.CLOCK -> Color(0xFF00C7BE)
            WidgetType.DATE -> Color(0xFFAF52DE)
            WidgetType.BATTERY -> Color(0xFF34C759)
            WidgetType.DRAWER -> Color(0xFF5E5CE6)
            WidgetType.CONTACTS -> Color(0xFF0A84FF)
            WidgetType.WIFI -> Color(0xFF0A84FF)
            WidgetType.CELL -> Color(0xFF30B0C7)
            WidgetType.BLUETOOTH -> Color(0xFF5E5CE6)
            WidgetType.BRIGHTNESS -> Color(0xFFFFB340)
            WidgetType.VOLUME -> Color(0xFFAF52DE)
            WidgetType.TORCH -> Color(0xFFFFD60A)
            WidgetType.COMPASS -> Color(0xFF64D2FF)
            WidgetType.RAM -> Color(0xFF30D158)
            WidgetType.STORAGE -> Color(0xFFFF9F0A)
            WidgetType.DND -> Color(0xFFBF5AF2)
            else -> Color(0xFFFF9500)
        }
        Box(
            modifier = Modifier
                .size(sizeDp)
                .clip(RoundedCornerShape(sizeDp * 0.24f))
                .background(color),
            contentAlignment = Alignment.Center
        ) {
            // One glyph per type. BUTTON shows the first character of its label, or a default when
            // the label is null; an empty label yields an empty string. The font size is 42% of
            // the icon's dp value, so 40dp gives 16.8sp.
            Text(
                when (data.type) {
                    WidgetType.TEXT -> "文"
                    WidgetType.IMAGE -> "图"
                    WidgetType.BUTTON -> (data.label ?: "按").take(1)
                    WidgetType.CLOCK -> "时"
                    WidgetType.DATE -> "日"
                    WidgetType.BATTERY -> "电"
                    WidgetType.DRAWER -> "抽"
                    WidgetType.CONTACTS -> "讯"
                    WidgetType.WIFI -> "网"
                    WidgetType.CELL -> "信"
                    WidgetType.BLUETOOTH -> "蓝"
                    WidgetType.BRIGHTNESS -> "亮"
                    WidgetType.VOLUME -> "音"
                    WidgetType.TORCH -> "筒"
                    WidgetType.COMPASS -> "指"
                    WidgetType.RAM -> "存"
                    WidgetType.STORAGE -> "储"
                    WidgetType.DND -> "免"
                    else -> "形"
                },
                color = Color.White,
                fontSize = (sizeDp.value * 0.42f).sp
            )
        }
    }
}

/** One cell inside the folder dialog. Tap opens the child; in edit mode a badge removes it. */
@Composable
private fun FolderChildCell(
    child: WidgetData,
    editMode: Boolean,
    picked: Boolean = false,
    onOpen: () -> Unit,
    onRemove: () -> Unit
) {
    // The outer Box lets the cell keep one clickable Column while the badge sits inside the icon
    // box.
    Box {
        // Clipping before clickable keeps the press ripple rounded. The 1dp blue border appears
        // only when picked.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .then(if (picked) Modifier.border(1.dp, Color(0xFF4D9FFF), RoundedCornerShape(14.dp)) else Modifier)
                .clickable { onOpen() }
                .padding(horizontal = 6.dp, vertical = 8.dp)
        ) {
            // The 52dp box around a 48dp icon leaves room for the 20dp badge at its top-end
            // corner.
            Box(modifier = Modifier.size(52.dp), contentAlignment = Alignment.Center) {
                // Same rule as PreviewIcon: an app icon only for APP widgets with a non-blank
                // package, with a style foreground override taking priority.
                if (child.type == WidgetType.APP && !child.packageName.isNullOrBlank()) {
                    if (hasForegroundOverride(child.style)) {
                        ForegroundIconLayer(
                            style = child.style,
                            modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp))
                        )
                    } else {
                        AppIcon(child.packageName, modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)))
                    }
                } else {
                    // Generic tile: a colour and a one-character glyph per widget type.
                    val tile = when (child.type) {
                        WidgetType.TEXT -> Color(0xFF8E8E93)
                        WidgetType.IMAGE -> Color(0xFF34C759)
                        WidgetType.BUTTON -> Color(0xFF2A6BD6)
                        WidgetType.CLOCK -> Color(0xFF00C7BE)
                        WidgetType.DATE -> Color(0xFFAF52DE)
                        WidgetType.BATTERY -> Color(0xFF34C759)
                        WidgetType.DRAWER -> Color(0xFF5E5CE6)
                        WidgetType.CONTACTS -> Color(0xFF0A84FF)
                        WidgetType.WIFI -> Color(0xFF0A84FF)
                        WidgetType.CELL -> Color(0xFF30B0C7)
                        WidgetType.BLUETOOTH -> Color(0xFF5E5CE6)
                        WidgetType.BRIGHTNESS -> Color(0xFFFFB340)
                        WidgetType.VOLUME -> Color(0xFFAF52DE)
                        WidgetType.TORCH -> Color(0xFFFFD60A)
                        WidgetType.COMPASS -> Color(0xFF64D2FF)
                        WidgetType.RAM -> Color(0xFF30D158)
                        WidgetType.STORAGE -> Color(0xFFFF9F0A)
                        WidgetType.DND -> Color(0xFFBF5AF2)
                        else -> Color(0xFFFF9500)
                    }
                    // Unlike PreviewIcon, the tile and glyph size are fixed: 48dp with a 16sp
                    // glyph.
                    Box(
                        modifier = Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)).background(tile),
                        contentAlignment = Alignment.Center
                    ) {
                        // Same glyph table as PreviewIcon, including the BUTTON label's first
                        // character.
                        val glyph = when (child.type) {
                            WidgetType.TEXT -> "文"
                            WidgetType.IMAGE -> "图"
                            WidgetType.BUTTON -> (child.label ?: "按").take(1)
                            WidgetType.CLOCK -> "时"
                            WidgetType.DATE -> "日"
                            WidgetType.BATTERY -> "电"
                            WidgetType.DRAWER -> "抽"
                            WidgetType.CONTACTS -> "讯"
                            WidgetType.WIFI -> "网"
                            WidgetType.CELL -> "信"
                            WidgetType.BLUETOOTH -> "蓝"
                            WidgetType.BRIGHTNESS -> "亮"
                            WidgetType.VOLUME -> "音"
                            WidgetType.TORCH -> "筒"
                            WidgetType.COMPASS -> "指"
                            WidgetType.RAM -> "存"
                            WidgetType.STORAGE -> "储"
                            WidgetType.DND -> "免"
                            else -> "形"
                        }
                        Text(
                            text = glyph,
                            color = Color.White,
                            fontSize = 16.sp
                        )
                    }
                }
                // The badge's own clickable is nested inside the cell's clickable and receives the
                // tap first. Tapping × therefore calls onRemove without also calling onOpen.
                if (editMode) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .size(20.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0xE6161A22))
                            .clickable { onRemove() },
                        contentAlignment = Alignment.Center
                    ) {
                        Text("×", color = Color.White, fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                }
            }
            // The label sits below the icon; a null label shows as empty text.
            Spacer(Modifier.height(4.dp))
            // The width is fixed at 56dp; longer labels end in an ellipsis on one line.
            Text(
                text = child.label ?: "",
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
                modifier = Modifier.width(56.dp)
            )
        }
    }
}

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
    // Used to convert every dp measure below into pixels, the unit of anchor and constraints.
    val density = LocalDensity.current
    // 编辑/选取模式显示全部子项；普通模式滤掉隐藏项。
    val children = if (editMode || pickMode) folder.children else folder.children.filter { !it.hidden }

    // Every size from here on is in pixels. figmaGap is the space between the anchor and the arrow
    // tip, arrowH the arrow depth, arrowHalf half its base, cell one column width and colH one row
    // height.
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
        // Fills the whole area so a tap outside the bubble reaches this detector and closes it.
        // anchor must be in this box's coordinates.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                // 透明遮罩：点文件夹气泡外任意处 = 关闭。
                .pointerInput(folder.id) { detectTapGestures { onClose() } }
        ) {
            // The viewport size in pixels, used to measure free space and to clamp the bubble on
            // screen.
            val vw = constraints.maxWidth.toFloat()
            val vh = constraints.maxHeight.toFloat()
            val cols = 4
            // At least one row, so an empty folder still has room for its empty-state text. Nine
            // children give ceil(9 / 4) = 3 rows.
            val rows = ceil(maxOf(children.size, 1) / cols.toFloat()).toInt()
            // Natural width is 68 × 4 + 2 × 14 = 300dp, capped at the viewport minus margins but
            // never below 120 px. Height for 3 rows is 40 + 264 + 28 = 332dp, with a floor of 160
            // px.
            val panelW = minOf(cell * cols + pad * 2, maxOf(vw - margin * 2, 120f))
            val panelH =
                minOf(titleH + rows * colH + pad * 2, maxOf(vh - margin * 2, 160f))

            // Space left on each side of the anchor after the gap, the arrow and the screen
            // margin; it can be negative.
            val freeLeft = anchor.left - figmaGap - arrowH - margin
            val freeRight = vw - anchor.right - figmaGap - arrowH - margin
            val freeTop = anchor.top - figmaGap - arrowH - margin
            val freeBottom = vh - anchor.bottom - figmaGap - arrowH - margin

            // 先试与坞栏垂直的方向（空间大的一侧在前），放不下再往另一轴躲。
            val order = mutableListOf<BubbleSide>()
            // The list holds all four sides. The axis across the bar comes first, and within each
            // axis the roomier side leads. Ties favour UP and RIGHT.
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
            // Fit is checked only along the side's own axis: width for LEFT and RIGHT, height for
            // UP and DOWN. Overflow on the other axis is handled by the clamping below.
            val preferred = order.firstOrNull { side ->
                when (side) {
                    BubbleSide.LEFT -> freeLeft >= panelW
                    BubbleSide.RIGHT -> freeRight >= panelW
                    BubbleSide.UP -> freeTop >= panelH
                    BubbleSide.DOWN -> freeBottom >= panelH
                }
            } ?: order.first() // 四个方向都放不下：沿用最优方向，靠下面的 coerceIn 圈在屏内

            // The arrow adds its depth to the wrapper only along the axis it points.
            val horizontal = preferred == BubbleSide.LEFT || preferred == BubbleSide.RIGHT
            val wrapW = panelW + if (horizontal) arrowH else 0f
            val wrapH = panelH + if (horizontal) 0f else arrowH
            // The arrow lies before the panel only for RIGHT (to its left) and DOWN (above it).
            // For LEFT and UP it lies after the panel, so the leading pad is 0.
            val arrowPadW = if (preferred == BubbleSide.RIGHT) arrowH else 0f
            val arrowPadH = if (preferred == BubbleSide.DOWN) arrowH else 0f

            // LEFT puts the wrapper's right edge figmaGap left of the anchor, and RIGHT starts
            // figmaGap past it. UP and DOWN centre it on the anchor. maxOf keeps the clamp range
            // valid when the wrapper is wider than the viewport, pinning it at the margin.
            val rawX = when (preferred) {
                BubbleSide.LEFT -> anchor.left - figmaGap - wrapW
                BubbleSide.RIGHT -> anchor.right + figmaGap
                else -> anchor.center.x - wrapW / 2f
            }.coerceIn(margin, maxOf(vw - wrapW - margin, margin))
            // Same rule vertically. Example: anchor.top = 2000, figmaGap = 22 and wrapH = 900 give
            // UP y = 1078 before clamping.
            val rawY = when (preferred) {
                BubbleSide.UP -> anchor.top - figmaGap - wrapH
                BubbleSide.DOWN -> anchor.bottom + figmaGap
                else -> anchor.center.y - wrapH / 2f
            }.coerceIn(margin, maxOf(vh - wrapH - margin, margin))

            // Arrow centre in panel-local coordinates: the anchor centre minus the panel's origin.
            // It is clamped at least radius + arrowHalf from either end so the base never overlaps
            // a rounded corner. Only arrowX is used for UP/DOWN and only arrowY for LEFT/RIGHT.
            val arrowX = (anchor.center.x - rawX - arrowPadW)
                .coerceIn(radius + arrowHalf, maxOf(panelW - radius - arrowHalf, radius + arrowHalf))
            val arrowY = (anchor.center.y - rawY - arrowPadH)
                .coerceIn(radius + arrowHalf, maxOf(panelH - radius - arrowHalf, radius + arrowHalf))

            // Placed at the clamped position and sized to the wrapper, so the panel and arrow draw
            // in one box.
            Column(
                Modifier
                    .offset { IntOffset(rawX.roundToInt(), rawY.roundToInt()) }
                    .size(with(density) { wrapW.toDp() }, with(density) { wrapH.toDp() })
                    .drawBehind {
                        // 背景 rgba(32,32,38,0.96)：圆角面板 + 指向锚点的三角箭头。
                        val fill = Color(0xF5202026)
                        // The panel and triangle form one path so a single fill covers both
                        // without a seam. The triangle sits on the edge facing the anchor.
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
                                // For RIGHT, arrowPadW equals arrowH, so the triangle's tip lands
                                // at x = 0, the wrapper's left edge.
                                moveTo(arrowPadW, arrowY - arrowHalf)
                                lineTo(arrowPadW - arrowH, arrowY)
                                lineTo(arrowPadW, arrowY + arrowHalf)
                                close()
                            }
                            BubbleSide.UP -> Path().apply {
                                addRoundRect(RoundRect(0f, arrowPadH, panelW, arrowPadH + panelH,
                                    CornerRadius(radius)))
                                // For UP, arrowPadH is 0 and the triangle hangs below the panel's
                                // bottom edge, into the extra arrowH of wrapH.
                                moveTo(arrowX - arrowHalf, arrowPadH + panelH)
                                lineTo(arrowX, arrowPadH + panelH + arrowH)
                                lineTo(arrowX + arrowHalf, arrowPadH + panelH)
                                close()
                            }
                            BubbleSide.DOWN -> Path().apply {
                                addRoundRect(RoundRect(0f, arrowPadH, panelW, arrowPadH + panelH,
                                    CornerRadius(radius)))
                                // For DOWN, the panel starts at arrowH and the tip reaches y = 0.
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
                // The padding above keeps content inside the panel rectangle. The end inset equals
                // arrowH only for LEFT, and the bottom inset only for UP.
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
                    // These counts use folder.children, hidden children included. In normal mode,
                    // where hidden children are filtered out, the count can exceed the cells
                    // shown.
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
                // The list takes the height left under the title and scrolls when the capped panel
                // is shorter than its content.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = with(density) { pad.toDp() })
                ) {
                    // With no children the row loop below adds nothing, so this placeholder is the
                    // only content.
                    if (children.isEmpty()) {
                        Text(
                            "空", Modifier.fillMaxWidth().padding(vertical = 20.dp),
                            color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                    // Positional arguments to FolderChildCell are editMode, picked, onOpen and
                    // onRemove. Badges appear only in edit mode outside pick mode.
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
                                        if (pickMode) onTogglePick(child.id) else onOpenChild(child)
                                    },
                                    { onRemoveChild(child.id) },
                                )
                            }
                            // Fillers are cell = 68dp wide, the same width as a FolderChildCell,
                            // so a short last row lines up with the full rows.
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
