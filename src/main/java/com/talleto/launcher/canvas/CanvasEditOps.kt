/*
 * Applies edit-mode changes to a CanvasEditState: layer order, deletion into the recycle bin,
 * auto-pack inside a shape, batch align and distribute, drag moves, corner and pinch resizing, and
 * merging items into folders on the canvas and in dock bars. Each function replaces whole lists
 * (widgets, dockBars, recycleBin) with new ones rather than editing them in place. Most of them
 * take an undoSnapshot callback and call it after their early-exit checks but before the first
 * change, so a call that does nothing records no undo step. Selection fields are cleared or moved
 * to the result, so that later UI state does not point at removed ids.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherRepository
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.ShapeKind
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.dock.DOCK_BAR_PADDING
import com.talleto.launcher.dock.DOCK_ITEM_SPACING
import com.talleto.launcher.dock.dockItemSlot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.sqrt

// The edit steps take sizes in dp and work in px at the given density.
internal fun Density.toPx(dp: Dp): Float = dp.toPx()

/** 调整选中组件的层级：TOP/BOTTOM 整体置顶/置底，UP/DOWN 各上移/下移一层。 */
fun CanvasEditState.moveWidgetsZOrder(ids: Set<String>, action: String, undoSnapshot: () -> Unit) {
    // Returning here, before undoSnapshot, means an empty selection leaves the undo stack
    // untouched.
    if (ids.isEmpty()) return
    // The same applies when none of the ids match a widget in the list.
    if (widgets.none { it.id in ids }) return
    undoSnapshot()
    // List order is the layer order: "TOP" moves the selected widgets to the end and "BOTTOM"
    // moves them to the start, and each group keeps its own relative order.
    widgets = when (action) {
        "TOP" -> widgets.filter { it.id !in ids } + widgets.filter { it.id in ids }
        "BOTTOM" -> widgets.filter { it.id in ids } + widgets.filter { it.id !in ids }
        "UP" -> {
            // Example with ids {B, C} and list [A, B, C, D]: at i=2, C swaps with D, giving [A, B,
            // D, C]; at i=1, B swaps with D, giving [A, D, B, C], so the block moves up by one.
            val list = widgets.toMutableList()
            // 从后往前交换，连续选中的组件不会互相越过
            for (i in list.indices.reversed()) {
                if (list[i].id in ids && i < list.size - 1 && list[i + 1].id !in ids) {
                    val tmp = list[i]
                    list[i] = list[i + 1]
                    list[i + 1] = tmp
                }
            }
            list
        }
        "DOWN" -> {
            val list = widgets.toMutableList()
            // The scan runs forward for the mirror reason: [A, B, C] with ids {B, C} becomes [B,
            // A, C] at i=1 and [B, C, A] at i=2.
            for (i in list.indices) {
                if (list[i].id in ids && i > 0 && list[i - 1].id !in ids) {
                    val tmp = list[i]
                    list[i] = list[i - 1]
                    list[i - 1] = tmp
                }
            }
            list
        }
        else -> widgets
    }
}

/** 批量删除 → 移入回收站。形状连带子组件一并入站；不在画布上的 id 按坞栏项处理，删除的坞栏文件夹把子项释放回栏内。 */
fun CanvasEditState.deleteWidgetsBatch(
    ids: Set<String>,
    persistRecycleBin: (List<RecycleBinEntry>) -> Unit,
    undoSnapshot: () -> Unit,
) {
    if (ids.isEmpty()) return
    val targets = widgets.filter { it.id in ids }
    // Any id not found in the widget list is treated as a dock item id.
    val dockIds = ids - targets.map { it.id }.toSet()
    if (targets.isEmpty() && dockIds.isEmpty()) return
    undoSnapshot()
    // Only the children of selected shapes are pulled in; removeIds may also contain dock ids,
    // which the widget filter simply ignores.
    val shapeIds = targets.filter { it.type == WidgetType.SHAPE }.map { it.id }
    val children = widgets.filter { it.parentShapeId in shapeIds }
    val removeIds = ids + children.map { it.id }
    val now = System.currentTimeMillis()
    widgets = widgets.filter { it.id !in removeIds }
    // Only the directly selected widgets enter exitingWidgets, so children of a shape are not
    // added to it.
    exitingWidgets = exitingWidgets + targets
    // distinctBy prevents a double entry when a child and its shape are both selected; every entry
    // gets the same timestamp.
    recycleBin = recycleBin + (targets + children).distinctBy { it.id }.map { RecycleBinEntry(it, now) }
    // Removed dock items are not added to the recycle bin, and the bin is persisted before the
    // dock bars change.
    persistRecycleBin(recycleBin)
    if (dockIds.isNotEmpty()) {
        dockBars = dockBars.mapNotNull { bar ->
            if (bar.items.none { it.id in dockIds }) bar
            else {
                // Children of deleted dock folders are appended at the end of the same bar;
                // deleted non-folder items are dropped.
                val released = bar.items.filter { it.id in dockIds && it.type == WidgetType.FOLDER }.flatMap { it.children }
                // 删空的坞栏一并移除
                bar.copy(items = bar.items.filter { it.id !in dockIds } + released).takeIf { it.items.isNotEmpty() }
            }
        }
    }
    batchSelectedIds = emptySet()
    // Clearing the selection also closes the property panel and the event editor for that widget.
    if (selectedId in removeIds) { selectedId = null; propertyOpen = false; eventEditTrigger = null }
    if (selectedChildId in removeIds) { selectedChildId = null; propertyOpen = false; eventEditTrigger = null }
}

/**
 * 自动对齐：把同一形状内选中的子组件沿 packDir 方向挤向形状的对应边，
 * 并把方向、间距、成员与主轴起始偏移记到形状上。
 */
fun CanvasEditState.applyAutoPack(
    op: BatchAlignOp,
    context: Context,
    view: View,
    undoSnapshot: () -> Unit,
) {
    // The batch selection is used first; otherwise the single selected child is used, which always
    // fails the two-item check below.
    val pickIds = if (batchSelectedIds.isNotEmpty()) batchSelectedIds
        else selectedChildId?.let { setOf(it) } ?: emptySet()
    val children = widgets.filter { it.id in pickIds && it.parentShapeId != null }
    val shapeId = children.firstOrNull()?.parentShapeId
    // All picked children must share one parent shape and there must be at least two; otherwise a
    // toast is shown and no snapshot is taken.
    if (shapeId == null || children.size < 2 || children.any { it.parentShapeId != shapeId }) {
        Toast.makeText(context, "自动对齐需同一形状内至少两个组件", Toast.LENGTH_SHORT).show()
        return
    }
    val shape = widgets.firstOrNull { it.id == shapeId } ?: return
    // An op without packDir returns silently, before any snapshot.
    val dir = op.packDir ?: return
    val sorted = when (dir) { // 沿挤压方向「靠前」的在序列首（紧贴方向边）
        "RIGHT" -> children.sortedByDescending { it.x } // 最右在首→整体靠右边
        "LEFT" -> children.sortedBy { it.x } // 最左在首→整体靠左边
        "DOWN" -> children.sortedByDescending { it.y } // 最下在首→整体靠下边
        else -> children.sortedBy { it.y } // UP：最上在首→整体靠上边
    }
    val first = sorted.first()
    // This is the gap between the leading child and the matching content edge, clamped at 0. For
    // example, with "LEFT" and first.x = 12 it is 12; with "RIGHT", content width 300, and first
    // at x = 200 with width 60, it is 40.
    val offsetMain0 = when (dir) {
        "RIGHT" -> shapeContentWidth(shape, view.width.toFloat()) - (first.x + first.width)
        "LEFT" -> first.x
        "DOWN" -> shapeContentHeight(shape) - (first.y + first.height)
        else -> first.y
    }.coerceAtLeast(0f)

    // 相邻组件沿挤压轴的平均间距（重叠按 0 计）
    val isHorz = dir == "LEFT" || dir == "RIGHT"
    // Gaps are measured after re-sorting by centre along the axis, whatever the pack direction.
    // Example with x spans [0, 40], [50, 90] and [110, 150]: gaps 10 and 20 give gap0 = 15.
    val groupGaps = sorted.sortedBy { if (isHorz) it.centerX else it.centerY }.zipWithNext { a, b ->
        if (isHorz) (b.x - (a.x + a.width)).coerceAtLeast(0f) else (b.y - (a.y + a.height)).coerceAtLeast(0f) }
    // children has at least two entries at this point, so groupGaps always holds at least one gap
    // here.
    val gap0 = if (groupGaps.isEmpty()) 0f else groupGaps.sum() / groupGaps.size

    undoSnapshot()
    // Only the children returned by packShapeOffsets are moved; the shape itself records the
    // direction, the mean gap, the member ids in sorted order (leading child first) and
    // offsetMain0.
    val received = packShapeOffsets(sorted, dir, gap0, packAnchorEdge(shape, dir, view.width.toFloat())).toMap()
    widgets = widgets.map { c ->
        val o = received[c.id]
        if (o != null) c.copy(x = o.x, y = o.y)
        else if (c.id == shapeId) c.copy(packDir = dir, packGap = gap0, packMembers = sorted.map { it.id }, packAnchor = offsetMain0) else c
    }
    Toast.makeText(context, "已关联自动对齐（${sorted.size} 个组件，随开关状态自动补位）", Toast.LENGTH_SHORT).show()
}

/** 批量对齐 / 均匀分布：把选中的自由组件、形状子组件和坞栏项统一换算到屏幕坐标后按 [op] 对齐，
 *  再换算回各自的坐标系写回。自动对齐类操作转交 [applyAutoPack]。 */
fun CanvasEditState.applyBatchAlign(
    op: BatchAlignOp,
    context: Context,
    view: View,
    density: Density,
    viewport: MutableState<ViewportState>,
    undoSnapshot: () -> Unit,
) {
    // Pack ops are handed off before the two-item check, so applyAutoPack applies its own rules
    // and messages.
    if (op.isPack) { applyAutoPack(op, context, view, undoSnapshot); return }
    if (batchSelectedIds.size < 2) return
    val vp = viewport.value
    val center = Offset(view.width / 2f, view.height / 2f)
    val sw = view.width.toFloat(); val sh = view.height.toFloat()
    // tl, w and h are screen-space content boxes; padS is the screen-scaled padding that is
    // stripped again when a top-level widget is written back.
    data class Item(val id: String, val barId: String?, val parentShapeId: String? = null, val tl: Offset, val w: Float, val h: Float, val padS: Float = 0f)
    val items = mutableListOf<Item>()
    // Pinned widgets use screen ratios at scale 1, others go through the viewport. Status-bar
    // shapes take x = 0, and tl is shifted inward by contentPadding.
    widgets.filter { it.id in batchSelectedIds && it.parentShapeId == null }.forEach { w ->
        val cp = w.style.contentPadding
        val ms = if (w.pinned) Pair(Offset(if (w.isStatusBarShape) 0f else w.pinXRatio * sw, w.pinYRatio * sh), 1f)
        else if (w.isStatusBarShape) Pair(worldToScreen(vp, Offset(0f, w.y), center), vp.scale)
        else Pair(worldToScreen(vp, Offset(w.x, w.y), center), vp.scale)
        items.add(Item(w.id, null, null, ms.first + Offset(cp, cp) * ms.second,
            shapeContentWidth(w, sw) * ms.second, shapeContentHeight(w) * ms.second, cp * ms.second))
    }
    val widgetById = widgets.associateBy { it.id }
    // A shape child's screen box starts at its parent's content origin (shape position plus
    // padding); a child whose parent is missing is skipped.
    widgets.filter { it.id in batchSelectedIds && it.parentShapeId != null }.forEach { w ->
        val shape = widgetById[w.parentShapeId] ?: return@forEach
        val cp = shape.style.contentPadding
        val ms = if (shape.pinned) Pair(Offset(if (shape.isStatusBarShape) 0f else shape.pinXRatio * sw, shape.pinYRatio * sh), 1f)
        else Pair(worldToScreen(vp, Offset(shape.x, shape.y), center), vp.scale)
        items.add(Item(w.id, null, shape.id, ms.first + Offset(w.x + cp, cp + w.y) * ms.second,
            w.width * ms.second, w.height * ms.second, 0f))
    }
    // Bar size is either the fixed widthPx/heightPx or derived from the item count. Example: n =
    // 3, itemPx = 48, spacingPx = 8, padPx = 6 gives contentLen 160, so a horizontal bar measures
    // 172 × 60.
    dockBars.forEach { bar ->
        val itemPx = density.toPx(bar.itemSize.coerceIn(28f, 96f).dp)
        val spacingPx = density.toPx(DOCK_ITEM_SPACING)
        val padPx = density.toPx(DOCK_BAR_PADDING)
        val n = bar.items.size
        val contentLen = n * itemPx + (n - 1).coerceAtLeast(0) * spacingPx
        val barW = bar.widthPx ?: if (bar.horizontal) contentLen + padPx * 2 else itemPx + padPx * 2
        val barH = bar.heightPx ?: if (bar.horizontal) itemPx + padPx * 2 else contentLen + padPx * 2
        bar.items.forEachIndexed { idx, w ->
            if (w.id in batchSelectedIds) {
                val r = dockItemSlot(idx, n, bar.horizontal, itemPx, spacingPx, padPx, barW, barH, bar.widthPx != null)
                // An item's screen position is the bar origin (ratio × screen size) plus its slot
                // offset inside the bar.
                items.add(Item(w.id, bar.id, null, Offset(bar.xRatio * sw + r.x, bar.yRatio * sh + r.y), r.w, r.h, 0f))
            }
        }
    }
    // This is checked again because skipped children or unmatched ids can leave fewer than two
    // items; it still runs before the snapshot.
    if (items.size < 2) return
    undoSnapshot()
    // 选中项在屏幕上的包围盒
    val leftR = items.minOf { it.tl.x }; val rightR = items.maxOf { it.tl.x + it.w }
    val topR = items.minOf { it.tl.y }; val bottomR = items.maxOf { it.tl.y + it.h }
    val newTL = when (op) {
        BatchAlignOp.LEFT -> items.map { it.id to Offset(leftR, it.tl.y) }
        BatchAlignOp.RIGHT -> items.map { it.id to Offset(rightR - it.w, it.tl.y) }
        // CENTER_H keeps each x and centres every item on the bounding box's vertical midpoint;
        // CENTER_V below does the same horizontally.
        BatchAlignOp.CENTER_H -> { val cy = (topR + bottomR) / 2f; items.map { it.id to Offset(it.tl.x, cy - it.h / 2f) } }
        BatchAlignOp.TOP -> items.map { it.id to Offset(it.tl.x, topR) }
        BatchAlignOp.BOTTOM -> items.map { it.id to Offset(it.tl.x, bottomR - it.h) }
        BatchAlignOp.CENTER_V -> { val cx = (leftR + rightR) / 2f; items.map { it.id to Offset(cx - it.w / 2f, it.tl.y) } }
        // Example with centres 10, 40 and 100: lo = 10 and step = 45, so the centres become 10, 55
        // and 100. s.size - 1 is at least 1 because items has two or more entries.
        BatchAlignOp.DIST_H -> {
            val s = items.sortedBy { it.tl.x + it.w / 2f }
            val lo = s.first().let { it.tl.x + it.w / 2f }
            val step = (s.last().let { it.tl.x + it.w / 2f } - lo) / (s.size - 1)
            s.mapIndexed { i, it -> it.id to Offset(lo + i * step - it.w / 2f, it.tl.y) }
        }
        BatchAlignOp.DIST_V -> {
            val s = items.sortedBy { it.tl.y + it.h / 2f }
            val lo = s.first().let { it.tl.y + it.h / 2f }
            val step = (s.last().let { it.tl.y + it.h / 2f } - lo) / (s.size - 1)
            s.mapIndexed { i, it -> it.id to Offset(it.tl.x, lo + i * step - it.h / 2f) }
        }
        // Z 轴与自动对齐类操作不在这里处理
        BatchAlignOp.Z_TOP, BatchAlignOp.Z_BOTTOM, BatchAlignOp.Z_UP, BatchAlignOp.Z_DOWN,
        BatchAlignOp.PACK_LEFT, BatchAlignOp.PACK_RIGHT, BatchAlignOp.PACK_UP, BatchAlignOp.PACK_DOWN -> emptyList()
    }
    // When a shape and its child are both selected, this map supplies the shape's own new screen
    // top-left.
    val delta = newTL.toMap()
    val freeChange = mutableMapOf<String, Offset>()
    val moveFolder = mutableMapOf<String, Pair<String, Offset>>()
    val childDelta = mutableMapOf<String, Offset>()
    newTL.forEach { (id, targetTL) ->
        val item = items.first { it.id == id }
        if (item.parentShapeId != null) {
            // A child's stored x/y are set to its offset from the shape's content top-left,
            // divided by the scale to undo the zoom. If the shape is also being aligned, the
            // offset is taken against the shape's new position, so the child lands at its aligned
            // screen spot.
            val shape = widgetById[item.parentShapeId] ?: return@forEach
            val cp = shape.style.contentPadding
            val ms = if (shape.pinned) Pair(Offset(if (shape.isStatusBarShape) 0f else shape.pinXRatio * sw, shape.pinYRatio * sh), 1f)
            else Pair(worldToScreen(vp, Offset(shape.x, shape.y), center), vp.scale)
            val screenContentTL = ms.first + Offset(cp, cp) * ms.second
            // 形状本身也被对齐时，子组件相对形状的新位置
            val targetScreenTL = if (shape.pinned) screenContentTL else delta[shape.id] ?: screenContentTL
            childDelta[id] = (targetTL - targetScreenTL) / ms.second
        } else if (item.barId == null) {
            val shape = widgets.firstOrNull { it.id == id }
            // Pinned top-level widgets keep their anchored edge or corner and are left where they
            // are.
            if (shape?.pinned == true) return@forEach // 贴边组件锚定边/角，跳过对齐。
            // padS is removed so that the stored x/y is the widget's outer top-left in world
            // space; status-bar shapes keep x = 0.
            val ltWorld = screenToWorld(vp, targetTL - Offset(item.padS, item.padS), center)
            freeChange[id] = Offset(if (shape?.isStatusBarShape == true) 0f else ltWorld.x, ltWorld.y)
        } else {
            val folder = dockBars.first { it.id == item.barId }
            // Dock items store their pixel offset from the bar's screen origin; the bar id in the
            // pair is not read when writing back.
            moveFolder[id] = folder.id to Offset(targetTL.x - folder.xRatio * sw, targetTL.y - folder.yRatio * sh)
        }
    }
    // Each id lands in only one of the three maps, so the order of these updates does not matter.
    if (freeChange.isNotEmpty()) widgets = widgets.map { w -> freeChange[w.id]?.let { p -> w.copy(x = p.x, y = p.y) } ?: w }
    if (childDelta.isNotEmpty()) widgets = widgets.map { w -> childDelta[w.id]?.let { d -> w.copy(x = d.x, y = d.y) } ?: w }
    if (moveFolder.isNotEmpty()) dockBars = dockBars.map { bar ->
        if (bar.items.none { moveFolder.containsKey(it.id) }) bar
        else bar.copy(items = bar.items.map { c -> moveFolder[c.id]?.let { (_, p) -> c.copy(x = p.x, y = p.y) } ?: c })
    }
    guides = emptyList()
}

/** 拖动中的实时位移，并按其它顶层组件计算对齐参考线（状态栏形状固定 x = 0） */
fun CanvasEditState.moveWidgetBy(id: String, delta: Offset, density: Density, viewport: MutableState<ViewportState>, settings: LauncherSettings) {
    val idx = widgets.indexOfFirst { it.id == id }
    if (idx < 0) return
    val w = widgets[idx]
    // 参考对象：除自身外的顶层组件
    val others = widgets.filter { it.id != id && it.parentShapeId == null }
    val newX = w.x + delta.x
    val newY = w.y + delta.y
    // Dividing by the scale keeps the tolerance at 6dp on screen: at density 3 and scale 2 it is
    // 18 / 2 = 9 world px.
    val tolWorldPx = density.toPx(6.dp) / viewport.value.scale
    // Only the guides are read from the result; the position written below is newX/newY.
    val snap = computeSnapAndGuides(newX, newY, w.width, w.height, others, 0f, tolWorldPx, false, settings.showAlignGuides)
    guides = snap.guides
    val newWidgets = widgets.toMutableList()
    newWidgets[idx] = w.copy(
        x = if (w.isStatusBarShape) 0f else newX,
        y = newY,
    )
    widgets = newWidgets
}

/** 缩放手柄拖动：拖动的角移动、对角固定，边长不小于 24dp；状态栏形状只改高度 */
fun CanvasEditState.resizeWidgetBy(id: String, corner: HandleCorner, delta: Offset, density: Density) {
    val idx = widgets.indexOfFirst { it.id == id }
    if (idx < 0) return
    val w = widgets[idx]
    // No undo snapshot is taken here; widgets is replaced on every call.
    val minPx = density.toPx(24.dp)
    // For status-bar shapes, the top handles move the top edge, the bottom handles move the bottom
    // edge, and x stays 0.
    if (w.isStatusBarShape) {
        var top = w.y
        var bottom = w.y + w.height
        when (corner) {
            HandleCorner.TOP_LEFT, HandleCorner.TOP_RIGHT -> top += delta.y
            else -> bottom += delta.y
        }
        // The clamp keeps the edge opposite the dragged handle fixed. Example: dragging the bottom
        // up to a height of 50 with minPx 72 sets bottom = top + 72.
        if (bottom - top < minPx) {
            if (corner == HandleCorner.TOP_LEFT || corner == HandleCorner.TOP_RIGHT) top = bottom - minPx
            else bottom = top + minPx
        }
        val newWidgets = widgets.toMutableList()
        newWidgets[idx] = w.copy(x = 0f, y = top, width = w.width, height = bottom - top)
        widgets = newWidgets
        return
    }
    var l = w.x
    var t = w.y
    var r = w.x + w.width
    var b = w.y + w.height
    when (corner) {
        HandleCorner.TOP_LEFT -> { l += delta.x; t += delta.y }
        HandleCorner.TOP_RIGHT -> { r += delta.x; t += delta.y }
        HandleCorner.BOTTOM_LEFT -> { l += delta.x; b += delta.y }
        HandleCorner.BOTTOM_RIGHT -> { r += delta.x; b += delta.y }
    }
    // The same rule applies on each axis: the dragged edge is pushed back to the minimum size, and
    // the anchored edge stays put.
    if (r - l < minPx) { if (corner == HandleCorner.TOP_LEFT || corner == HandleCorner.BOTTOM_LEFT) l = r - minPx else r = l + minPx }
    if (b - t < minPx) { if (corner == HandleCorner.TOP_LEFT || corner == HandleCorner.TOP_RIGHT) t = b - minPx else b = t + minPx }
    val newWidgets = widgets.toMutableList()
    newWidgets[idx] = w.copy(x = l, y = t, width = r - l, height = b - t)
    widgets = newWidgets
}

/** 捏合改尺寸（相对捏合起点的基准宽高，围绕中心缩放，不入撤销栈）。
 *  先锁定方向：1=横 只缩宽、2=纵 只缩高、其它=均匀；方向未定时不改尺寸。 */
fun CanvasEditState.pinchResizeWidget(id: String, sx: Float, sy: Float, mx: Float, my: Float, density: Density) {
    val idx = widgets.indexOfFirst { it.id == id }
    if (idx < 0) return
    val w = widgets[idx]
    // The lock is kept in widgetPinchDir from call to call, and pinchDirectionLock is given mx,
    // my, a 14dp threshold and the previous lock.
    widgetPinchDir = pinchDirectionLock(mx, my, density.toPx(14.dp), widgetPinchDir)
    if (widgetPinchDir == 0) return // 方向未定时不改尺寸
    val minPx = density.toPx(24.dp)
    val maxPx = density.toPx(1200.dp)
    if (w.isStatusBarShape) {
        // Status-bar shapes scale the base height by sy for any non-zero lock, including the
        // horizontal one.
        val nh = (widgetPinchBaseH * sy).coerceIn(minPx, maxPx)
        val nl = w.centerY - nh / 2f // 状态栏形状只改高度，x 固定为 0，围绕中心纵向缩放
        val newWidgets = widgets.toMutableList()
        newWidgets[idx] = w.copy(x = 0f, y = nl, width = w.width, height = nh)
        widgets = newWidgets
        return
    }
    // Sizes come from the base fields times the factors, so they are relative to the start of the
    // pinch. In the uniform case, sx = 2 and sy = 0.5 give sqrt(1) = 1, which means no change;
    // both sizes are clamped to 24–1200dp.
    val nw = when (widgetPinchDir) {
        1 -> (widgetPinchBaseW * sx).coerceIn(minPx, maxPx)   // 横：只缩宽
        2 -> (widgetPinchBaseW).coerceIn(minPx, maxPx)        // 纵：宽不动（基准不变）
        else -> (widgetPinchBaseW * sqrt(sx * sy)).coerceIn(minPx, maxPx)
    }
    val nh = when (widgetPinchDir) {
        2 -> (widgetPinchBaseH * sy).coerceIn(minPx, maxPx)    // 纵：只缩高
        1 -> (widgetPinchBaseH).coerceIn(minPx, maxPx)         // 横：高不动
        else -> (widgetPinchBaseH * sqrt(sx * sy)).coerceIn(minPx, maxPx)
    }
    // The new box stays centred on the widget's current centre.
    val nl = w.centerX - nw / 2f; val nt = w.centerY - nh / 2f // 围绕中心锚
    val newWidgets = widgets.toMutableList()
    newWidgets[idx] = w.copy(x = nl, y = nt, width = nw, height = nh)
    widgets = newWidgets
}

/** 删除组件 → 移入回收站。形状连带子组件一并入站。 */
fun CanvasEditState.deleteWidget(
    id: String,
    context: Context,
    scope: CoroutineScope,
    folderAnim: Animatable<Float, AnimationVector1D>,
    persistRecycleBin: (List<RecycleBinEntry>) -> Unit,
    undoSnapshot: () -> Unit,
) {
    // An unknown id returns before the snapshot is taken.
    val target = widgets.firstOrNull { it.id == id } ?: return
    undoSnapshot()
    val children = if (target.type == WidgetType.SHAPE) widgets.filter { it.parentShapeId == id } else emptyList()
    val removeIds = setOf(id) + children.map { it.id }
    val now = System.currentTimeMillis()
    widgets = widgets.filter { it.id !in removeIds }
    // Only the target is animated out; the shape's children are removed without appearing in
    // exitingWidgets.
    exitingWidgets = exitingWidgets + target // 缩没动画
    val newBin = recycleBin + (listOf(target) + children).map { RecycleBinEntry(it, now) }
    recycleBin = newBin
    persistRecycleBin(newBin)
    if (selectedId == id) { selectedId = null; propertyOpen = false; eventEditTrigger = null }
    if (selectedChildId in removeIds) { selectedChildId = null; propertyOpen = false; eventEditTrigger = null }
    // Removed ids are taken out of the batch selection, and the rest of it is kept.
    batchSelectedIds = batchSelectedIds - removeIds
    // A deleted open folder is closed, and its animation is snapped to 0 inside the given scope.
    if (openFolderId == id) { openFolderId = null; scope.launch { folderAnim.snapTo(0f) } }
}

/** 把拖动的组件并入目标：目标为文件夹则加入其子项，目标为 APP 则与之合成新文件夹 */
fun CanvasEditState.mergeIntoFolder(targetId: String, draggedIds: Collection<String>) {
    // The target must be a top-level widget; this function takes no undo snapshot.
    val target = widgets.firstOrNull { it.id == targetId && it.parentShapeId == null } ?: return
    // Folders, the target itself and shape children are never merged as sources.
    val sources = widgets.filter { it.id in draggedIds && it.id != targetId && it.type != WidgetType.FOLDER && it.parentShapeId == null }
    if (sources.isEmpty()) return
    if (target.type == WidgetType.FOLDER) {
        // 混入文件夹
        widgets = widgets.map { c -> if (c.id == targetId) c.copy(children = c.children + sources) else c }
            .filter { it.id !in sources.map { s -> s.id } }
        selectedId = targetId
    } else if (target.type == WidgetType.APP) {
        // APP 落 APP → 生成文件夹
        val folder = WidgetData(
            type = WidgetType.FOLDER,
            x = target.centerX - target.width * 1.15f / 2f, y = target.centerY - target.height * 1.15f / 2f,
            width = target.width * 1.15f, height = target.height * 1.15f,
            label = "文件夹",
            style = WidgetStyle.defaultFor(WidgetType.FOLDER),
            children = listOf(target) + sources,
        )
        val srcIds = sources.map { it.id }
        widgets = widgets.filter { it.id != targetId && it.id !in srcIds } + folder
        selectedId = folder.id; enteringId = folder.id
    }
    // These resets run even when the target type matched neither branch.
    batchSelectedIds = emptySet()
    dropTargetId = null
}

/** 把组件放进目标文件夹；目标不是文件夹时与之合成新文件夹。组件尺寸重置为默认值。 */
fun CanvasEditState.addToFolderOrMerge(
    target: WidgetData,
    item: WidgetData,
    density: Density,
    undoSnapshot: () -> Unit,
) {
    // 文件夹不能套文件夹
    if (item.type == WidgetType.FOLDER) return
    // The snapshot comes after the folder check, so rejected folders record no undo step.
    undoSnapshot()
    // The inserted copy is moved to 0,0 and given the default dp size for its type.
    val def = WidgetDefaults.sizeDpFor(item.type)
    val inserted = item.copy(
        x = 0f, y = 0f,
        width = density.toPx(def.first.dp), height = density.toPx(def.second.dp),
    )
    if (target.type == WidgetType.FOLDER) {
        // Only the target's children change here; item is not removed from widgets by this
        // function.
        widgets = widgets.map { c ->
            if (c.id == target.id) c.copy(children = c.children + inserted) else c
        }
        selectedId = target.id
    } else {
        // 目标原位升格为文件夹，目标与放入的组件成为子项
        val fw = target.width * 1.15f; val fh = target.height * 1.15f
        // The target child keeps its original coordinates, while the inserted one is reset. The
        // dock selection is cleared below.
        val folder = WidgetData(
            type = WidgetType.FOLDER,
            x = target.centerX - fw / 2f, y = target.centerY - fh / 2f, width = fw, height = fh,
            label = "文件夹",
            style = WidgetStyle.defaultFor(WidgetType.FOLDER),
            children = listOf(target, inserted),
        )
        widgets = widgets.filter { it.id != target.id } + folder
        selectedId = folder.id; selectedDockItem = null; selectedBarId = null
        enteringId = folder.id
    }
}

/** 坞栏内把拖动项落到另一项上：目标是文件夹则收入，否则目标原位升格为文件夹 */
fun CanvasEditState.mergeDockCells(barId: String, draggedId: String, targetId: String, undoSnapshot: () -> Unit) {
    if (draggedId == targetId) return
    val bar = dockBars.firstOrNull { it.id == barId } ?: return
    val dragged = bar.items.firstOrNull { it.id == draggedId } ?: return
    val target = bar.items.firstOrNull { it.id == targetId } ?: return
    if (dragged.type == WidgetType.FOLDER) return // 文件夹不能收纳文件夹
    val fromIdx = bar.items.indexOfFirst { it.id == draggedId }
    val toIdx = bar.items.indexOfFirst { it.id == targetId }
    // Both indexes were already found through firstOrNull above, so this check does not trigger
    // after those returns.
    if (fromIdx < 0 || toIdx < 0) return
    undoSnapshot()
    val newItems = bar.items.toMutableList()
    // The merged cell keeps the target's id, so selectedDockItem = targetId still points at it; a
    // promoted target keeps its label unless that label is null.
    val merged = if (target.type == WidgetType.FOLDER) {
        target.copy(children = target.children + dragged) // 并入文件夹
    } else {
        target.copy( // 目标原位升格成文件夹，拖动项并入
            type = WidgetType.FOLDER,
            label = target.label ?: "文件夹",
            style = WidgetStyle.defaultFor(WidgetType.FOLDER),
            children = listOf(target, dragged),
        )
    }
    // The target is replaced before the dragged item is removed, so both indexes stay valid.
    // Example: [A, B, C] with A dropped on C sets index 2 and then removes index 0, giving [B,
    // C'].
    newItems[toIdx] = merged
    newItems.removeAt(fromIdx)
    dockBars = dockBars.map { bar1 -> if (bar1.id == barId) bar1.copy(items = newItems) else bar1 }
    selectedDockItem = targetId; selectedId = null; selectedChildId = null; selectedBarId = null
}
