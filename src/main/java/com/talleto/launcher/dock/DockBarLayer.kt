/*
 * Lays out dock bars and pinned canvas widgets as full-size Compose layers and turns drag, resize,
 * tap and long-press gestures into callbacks that report new positions as fractions of the layer
 * size. DockBarLayer keys one DockBarView per bar. DockBarView sizes the bar from its item count
 * or stored size, places each item in a slot from dockDefaultSlot, and drives bar moves and corner
 * resizes. DockItemFreeView lets an item be dragged to the nearest slot, or held over another item
 * to merge with it. PinnedWidgetsLayer and PinnedWidgetView do the same placing and dragging for
 * free widgets. Both paths render through DockItemView, which animates press and launch and routes
 * taps, and DockItemContent draws the icon or widget. During a gesture only local offset state
 * changes; the stored ratios are reported once, on drag end, and the local offset is then reset.
 */
package com.talleto.launcher.dock

import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.talleto.launcher.canvas.LongPressRingState
import com.talleto.launcher.canvas.detectTapGesturesWithRing
import com.talleto.launcher.canvas.emphasizedEasing
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.AppIcon
import com.talleto.launcher.widget.ShapeChildHost
import com.talleto.launcher.widget.StyleSurface
import com.talleto.launcher.widget.StyledContainer
import com.talleto.launcher.widget.TaskbarIconHits
import com.talleto.launcher.widget.WidgetView
import com.talleto.launcher.widget.hasForegroundOverride
import com.talleto.launcher.widget.iconMaskModifier
import com.talleto.launcher.widget.shapeChildAt
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay

val DOCK_ITEM_SIZE = 48.dp
/**
 * This is the gap between neighbouring slots; dockDefaultSlot treats it as the minimum gap and
 * widens it only when evenly spreading.
 */
val DOCK_ITEM_SPACING = 6.dp // 像素级紧凑间距，不强制 spaceEvenly
/**
 * This inset is kept on every side of a bar; dockDefaultSlot subtracts it on both ends before it
 * centers the items.
 */
val DOCK_BAR_PADDING = 6.dp

private const val MERGE_DWELL_MS = 500L   // 停留多久预览融合

/** dock 最少可见的像素数 */
const val BAR_MIN_VISIBLE_PX = 24f
private const val MIN_BAR_SIZE_PX = 24f

/**
 * Passes every argument unchanged to dockDefaultSlot. DockBarView calls it once per item index.
 */
internal fun dockItemSlot(
    index: Int, n: Int, isHoriz: Boolean,
    slotPx: Float, spacingPx: Float, pad: Float,
    boxW: Float, boxH: Float, evenlySpread: Boolean = false,
): DockItemSlotRect = dockDefaultSlot(
    index,
    n,
    isHoriz,
    slotPx,
    spacingPx,
    pad,
    boxW,
    boxH,
    evenlySpread,
)

/**
 * Returns the top-left corner and square size of item index in a bar of boxW by boxH pixels. The
 * items are centered along the bar's long axis and across its thickness. Example, horizontal, slot
 * 48, spacing 6, pad 6, n 3, box 200 by 60: items total 144, inner length 188, used length 156,
 * start 6 + 16 = 22, cross start 6. Index 2 lands at x 22 + 2 * 54 = 130. With evenlySpread the
 * gap becomes (188 - 144) / 2 = 22, the start becomes 6 and index 2 lands at 146.
 */
fun dockDefaultSlot(
    index: Int, n: Int, isHoriz: Boolean,
    slotPx: Float, spacingPx: Float, pad: Float,
    boxW: Float, boxH: Float, evenlySpread: Boolean = false,
): DockItemSlotRect {
    val barLong = if (isHoriz) boxW else boxH
    val barCross = if (isHoriz) boxH else boxW
    // The count is raised to at least 1. With a count of 1 the gap count is 0, and the
    // evenly-spread branch requires safeCount > 1, so its division never divides by zero.
    val safeCount = n.coerceAtLeast(1)
    val itemsTotal = safeCount * slotPx
    val gapCount = (safeCount - 1).toFloat()
    val innerLong = barLong - 2f * pad
    val minTotalSpacing = gapCount * spacingPx
    // The gap is widened only when the inner length is strictly longer than the items plus the
    // minimum gaps. Otherwise the fixed spacing is kept and the group stays centered.
    val effectiveSpacing =
        if (evenlySpread && safeCount > 1 && innerLong > itemsTotal + minTotalSpacing) {
            (innerLong - itemsTotal) / gapCount
        } else {
            spacingPx
        }
    val usedLong = itemsTotal + gapCount * effectiveSpacing
    // When the items are longer than the inner length, the clamp starts them at the padding and
    // lets them run past the far end, rather than centering them at a negative start.
    val startOffset = pad + ((innerLong - usedLong) / 2f).coerceAtLeast(0f)
    // Not clamped: if the bar is thinner than a slot plus both paddings, the cross start falls
    // below the padding and the item overhangs both edges equally.
    val crossStart = pad + (barCross - 2f * pad - slotPx) / 2f
    // Each index moves one slot plus the effective gap along the bar. The cross coordinate is the
    // same for every item.
    val along = startOffset + index * (slotPx + effectiveSpacing)
    return if (isHoriz) {
        DockItemSlotRect(along, crossStart, slotPx, slotPx)
    } else {
        DockItemSlotRect(crossStart, along, slotPx, slotPx)
    }
}

/**
 * Returns the id of the first other APP or FOLDER item whose slot contains the point, or null.
 * slotRects is read by the same index as items, and an item without a rectangle is skipped. The
 * edges count as inside, so a point on a shared border goes to the earlier item.
 */
internal fun dockMergeTargetIdOf(
    items: List<WidgetData>,
    slotRects: List<DockItemSlotRect>,
    activeItem: WidgetData,
    activeCx: Float,
    activeCy: Float,
): String? {
    // A folder being dragged never yields a merge target.
    if (activeItem.type == WidgetType.FOLDER) return null
    items.forEachIndexed { index, item ->
        if (item.id == activeItem.id) return@forEachIndexed
        if (item.type != WidgetType.APP && item.type != WidgetType.FOLDER) return@forEachIndexed
        val r = slotRects.getOrNull(index) ?: return@forEachIndexed
        if (activeCx in r.x..(r.x + r.w) && activeCy in r.y..(r.y + r.h)) {
            return item.id
        }
    }
    return null
}

/** Dock 容器形状：fullyRound 时全圆，否则用由 px 换算成 dp 的圆角。 */
@Composable
private fun dockBarShape(cornerPx: Float, fullyRound: Boolean): Shape {
    return if (fullyRound) {
        // The int overload takes a percent, so 50 rounds every corner by half the smaller side.
        RoundedCornerShape(50)
    } else {
        // The corner radius is stored in pixels and converted to dp at the current density.
        RoundedCornerShape(with(LocalDensity.current) { cornerPx.toDp() })
    }
}

/** 底栏层 —— 在可用空间内按 id 逐个布置底栏，并把回调绑定到对应底栏。 */
@Composable
fun DockBarLayer(
    dockBars: List<DockBarData>,
    editMode: Boolean,
    selectedItemId: String?,
    selectedBarId: String? = null,
    batchSelectedIds: Set<String> = emptySet(),
    ringState: LongPressRingState,
    launchingItemId: String? = null,
    onLaunchFinished: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    onItemTap: (DockBarData, WidgetData) -> Unit,
    onItemLongPress: (DockBarData, WidgetData) -> Unit,
    onBarMove: (barId: String, x: Float, y: Float) -> Unit,
    onToggleOrientation: (barId: String) -> Unit,
    onBarDelete: (DockBarData) -> Unit,
    onBarDragStart: () -> Unit = {},
    onBarResizeStart: () -> Unit = {},
    onBarClick: (DockBarData) -> Unit = {},
    onBarSelect: (barId: String) -> Unit = {},
    onBarResize: (barId: String, x: Float, y: Float, width: Float, height: Float) -> Unit = { _, _, _, _, _ -> },
    onItemLayoutStart: () -> Unit = {},
    onItemLayoutEnd: () -> Unit = {},
    onItemReorder: (barId: String, draggedId: String, targetIndex: Int) -> Unit = { _, _, _ -> },
    onItemMerge: (barId: String, dragId: String, targetId: String) -> Unit = { _, _, _ -> },
    reorderEnabled: Boolean = true,
) {
    // The constraints give the layer's maximum size in pixels. It stands for the screen size in
    // every ratio to pixel conversion below.
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val maxWidth = constraints.maxWidth.toFloat()
        val maxHeight = constraints.maxHeight.toFloat()
        for (dockBar in dockBars) {
            // Keying by bar id keeps each DockBarView's remembered drag and resize state with its
            // bar when the list order changes.
            key(dockBar.id) {
                // Each callback is wrapped so that it carries this bar's id or data up to the
                // layer's callbacks.
                DockBarView(
                    data = dockBar,
                    editMode = editMode,
                    selectedItemId = selectedItemId,
                    barSelected = selectedBarId == dockBar.id,
                    batchSelectedIds = batchSelectedIds,
                    ringState = ringState,
                    launchingItemId = launchingItemId,
                    onLaunchFinished = onLaunchFinished,
                    screenW = maxWidth,
                    screenH = maxHeight,
                    onItemTap = { onItemTap(dockBar, it) },
                    onItemLongPress = { onItemLongPress(dockBar, it) },
                    onBarMove = { x, y -> onBarMove(dockBar.id, x, y) },
                    onToggleOrientation = { onToggleOrientation(dockBar.id) },
                    onBarDelete = { onBarDelete(dockBar) },
                    onBarDragStart = onBarDragStart,
                    onBarResizeStart = onBarResizeStart,
                    onBarClick = { onBarClick(dockBar) },
                    onBarSelect = { onBarSelect(dockBar.id) },
                    onBarResize = { x, y, w, h -> onBarResize(dockBar.id, x, y, w, h) },
                    onItemLayoutStart = onItemLayoutStart,
                    onItemLayoutEnd = onItemLayoutEnd,
                    onItemReorder = { draggedId, idx -> onItemReorder(dockBar.id, draggedId, idx) },
                    onItemMerge = { drag, target -> onItemMerge(dockBar.id, drag, target) },
                    reorderEnabled = reorderEnabled,
                )
            }
        }
    }
}

/**
 * Draws one bar at its stored ratio position with its items. In edit mode it handles whole-bar
 * drag, tap or long press, four corner resize handles, an orientation toggle and a delete button.
 * Moves and resizes live in local state and are reported as ratios and pixel sizes only when the
 * gesture ends.
 */
@Composable
private fun DockBarView(
    data: DockBarData,
    editMode: Boolean,
    selectedItemId: String?,
    barSelected: Boolean,
    batchSelectedIds: Set<String> = emptySet(),
    ringState: LongPressRingState,
    launchingItemId: String?,
    onLaunchFinished: (String) -> Unit,
    screenW: Float,
    screenH: Float,
    onItemTap: (WidgetData) -> Unit,
    onItemLongPress: (WidgetData) -> Unit,
    onBarMove: (Float, Float) -> Unit,
    onToggleOrientation: () -> Unit,
    onBarDelete: () -> Unit,
    onBarDragStart: () -> Unit = {},
    onBarResizeStart: () -> Unit = {},
    onBarClick: () -> Unit,
    onBarSelect: () -> Unit,
    onBarResize: (Float, Float, Float, Float) -> Unit,
    onItemLayoutStart: () -> Unit = {},
    onItemLayoutEnd: () -> Unit = {},
    onItemReorder: (String, Int) -> Unit = { _, _ -> },
    onItemMerge: (String, String) -> Unit = { _, _ -> },
    reorderEnabled: Boolean = true,
) {
    val density = LocalDensity.current
    val view = LocalView.current
    // The drag offset in pixels from the stored position. It is added to the position until drag
    // end, and is reset when the bar id changes.
    var dragOffset by remember(data.id) { mutableStateOf(Offset.Zero) }
    var isDragging by remember { mutableStateOf(false) }
    var mergeTargetId by remember(data.id) { mutableStateOf<String?>(null) }
    // The stored item size is clamped to 28 to 96 and read as dp. For example, 120 becomes 96 dp,
    // then pixels at the current density.
    val itemPx = with(density) { data.itemSize.coerceIn(28f, 96f).dp.toPx() }
    val spacingPx = with(density) { DOCK_ITEM_SPACING.toPx() }
    val padPx = with(density) { DOCK_BAR_PADDING.toPx() }
    val itemCount = data.items.size
    // A bar with a stored width spreads its items over that width instead of packing them in the
    // center.
    val evenSpread = data.widthPx != null
    // Length along the bar's axis and thickness across it
    val lengthPx = itemCount * itemPx + (itemCount - 1).coerceAtLeast(0) * spacingPx + 2 * padPx
    val thicknessPx = itemPx + 2 * padPx
    val autoW = if (data.horizontal) lengthPx else thicknessPx
    val autoH = if (data.horizontal) thicknessPx else lengthPx
    // Non-null only while a corner handle is being dragged. It then takes priority over the stored
    // and automatic width.
    var widthOverride by remember(data.id) { mutableStateOf<Float?>(null) }
    var heightOverride by remember { mutableStateOf<Float?>(null) }
    // Collects how far the origin shifts while a left or top handle is dragged. It is added to the
    // position until the resize ends.
    var resizeBaseOffset by remember(data.id) { mutableStateOf(Offset.Zero) }
    // Size priority: the live resize value, then the stored size, then the automatic size from the
    // item count. The floor is 24 px.
    val displayW = (widthOverride ?: data.widthPx ?: autoW).coerceAtLeast(24f)
    val displayH = (heightOverride ?: data.heightPx ?: autoH).coerceAtLeast(24f)
    // The stored position is a fraction of the layer size, turned into pixels here.
    val baseXPx = data.xRatio * screenW
    val baseYPx = data.yRatio * screenH
    val barXPx = baseXPx + dragOffset.x + resizeBaseOffset.x
    val barYPx = baseYPx + dragOffset.y + resizeBaseOffset.y
    // The offset lambda is read at placement time, so drag changes move the bar without relayout.
    // requiredSize keeps the computed size even when the parent constraints are smaller.
    Box(modifier = Modifier.offset { IntOffset(barXPx.roundToInt(), barYPx.roundToInt()) }.requiredSize(width = with(density) { displayW.toDp() }, height = with(density) { displayH.toDp() }), contentAlignment = Alignment.TopStart) {
        val barShape = dockBarShape(data.style.cornerRadius, data.style.fullRound)
        // The surface gets the style opacity, an edit-mode outline and a 1.03 scale while dragged.
        // The first pointerInput restarts whenever editMode or the bar data changes. The second
        // one sends a long press to onBarClick and a tap to onBarSelect, and only in edit mode.
        StyleSurface(style = data.style, shape = barShape, modifier = Modifier.fillMaxSize().graphicsLayer { alpha = data.style.opacity }.then(if (editMode) Modifier.border(1.dp, Color(0xFF4D9FFF).copy(alpha = 0.85f), barShape) else Modifier).then(if (isDragging) Modifier.graphicsLayer { scaleX = 1.03f; scaleY = 1.03f } else Modifier).pointerInput(editMode, data) {
            // On drag end the target is clamped so the whole bar stays on screen, then divided by
            // the screen size. Example: width 1080, bar 222, base 900, dragged +100: 1000 is
            // clamped to 858 and reported as 858 / 1080 ≈ 0.794. The offset is then reset, so the
            // bar stays there only once the stored ratio updates.
            if (editMode) detectDragGestures(
                onDragStart = {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    isDragging = true
                    onBarDragStart()
                },
                onDragEnd = {
                    val target = Offset(baseXPx, baseYPx) + dragOffset
                    val newX = target.x.coerceIn(0f, (screenW - displayW).coerceAtLeast(0f))
                    val newY = target.y.coerceIn(0f, (screenH - displayH).coerceAtLeast(0f))
                    onBarMove(newX / screenW, newY / screenH)
                    isDragging = false
                    dragOffset = Offset.Zero
                },
                onDragCancel = {
                    isDragging = false
                    dragOffset = Offset.Zero
                },
                onDrag = { change, amount ->
                    change.consume()
                    dragOffset += amount
                },
            )
        }.pointerInput(editMode, data.id, barSelected) {
            // Long press confirms the bar, a tap selects it
            if (editMode) detectTapGestures(
                onLongPress = {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    onBarClick()
                },
                onTap = { onBarSelect() },
            )
        }) {}
        Box(modifier = Modifier.fillMaxSize()) {
            // The slots are computed against the live display size, so items re-lay out during a
            // corner resize as well as on stored changes.
            val slots = (0 until itemCount).map { dockItemSlot(it, itemCount, data.horizontal, itemPx, spacingPx, padPx, displayW, displayH, evenSpread) }
            // Slot centers are passed to every item so that a released drag can snap to the
            // nearest slot.
            val centers = slots.map { Offset(it.x + it.w / 2f, it.y + it.h / 2f) }
            data.items.forEachIndexed { index, item ->
                key(item.id) {
                    val slot = slots[index]
                    // mergeTargetId is held here, above the items, so that only the item it names
                    // draws the merge outline. The tap and long-press lambdas are remembered per
                    // item, so they change only when the item or the callback does.
                    DockItemFreeView(
                        bar = data, item = item, index = index, slot = slot, slotCenters = centers,
                        reorderEnabled = reorderEnabled, editMode = editMode,
                        selected = editMode && item.id == selectedItemId,
                        batchSelected = item.id in batchSelectedIds,
                        ringState = ringState, launching = item.id == launchingItemId,
                        onLaunchFinished = onLaunchFinished,
                        onTap = remember(onItemTap, item) { { onItemTap(item) } },
                        onLongPress = remember(onItemLongPress, item) { { onItemLongPress(item) } },
                        onLayoutStart = onItemLayoutStart, onLayoutEnd = onItemLayoutEnd,
                        onReorder = onItemReorder,
                        items = data.items, slots = slots,
                        mergeCandidate = item.id == mergeTargetId,
                        onMergeTargetChange = { id: String?-> if (mergeTargetId != id) mergeTargetId = id },
                        onMerge = { dragId: String, targetId: String ->
                            mergeTargetId = null
                            onItemMerge(dragId, targetId)
                        },
                    )
                }
            }
        }
        // Handles exist only for the selected bar in edit mode. Each one resizes from its own
        // corner.
        if (editMode && barSelected) {
            // Corner handles: alignment to (isLeft, isTop)
            val handles = listOf(Alignment.TopStart to (true to true), Alignment.TopEnd to (false to true), Alignment.BottomStart to (true to false), Alignment.BottomEnd to (false to false))
            handles.forEach { (alignment, lr) ->
                val (isLeft, isTop) = lr
                // The pointerInput is keyed on the data and the screen size. A change to any of
                // them restarts the detector, so it works with current base positions.
                Box(modifier = Modifier.align(alignment).size(26.dp).pointerInput(alignment, data, screenW, screenH) {
                    detectDragGestures(
                        onDragStart = {
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                            onBarResizeStart()
                            widthOverride = displayW
                            heightOverride = displayH
                        },
                        onDragEnd = {
                            val w = widthOverride ?: displayW
                            val h = heightOverride ?: displayH
                            val pos = Offset(baseXPx, baseYPx) + resizeBaseOffset
                            onBarResize(pos.x / screenW, pos.y / screenH, w, h)
                            widthOverride = null
                            heightOverride = null
                            resizeBaseOffset = Offset.Zero
                        },
                        onDragCancel = {
                            widthOverride = null
                            heightOverride = null
                            resizeBaseOffset = Offset.Zero
                        },
                        onDrag = { change, amount ->
                            change.consume()
                            val oldW = widthOverride ?: displayW
                            val oldH = heightOverride ?: displayH
                            val newW = (if (isLeft) oldW - amount.x else oldW + amount.x).coerceAtLeast(24f)
                            val newH = (if (isTop) oldH - amount.y else oldH + amount.y).coerceAtLeast(24f)
                            widthOverride = newW
                            heightOverride = newH
                            // Dragging a left or top edge moves the bar's origin
                            resizeBaseOffset = Offset(
                                resizeBaseOffset.x + if (isLeft) oldW - newW else 0f,
                                resizeBaseOffset.y + if (isTop) oldH - newH else 0f,
                            )
                        },
                    )
                }, contentAlignment = alignment) {
                    // The visible dot is 12 dp, centered in the handle's 26 dp touch area.
                    Box(modifier = Modifier.size(12.dp).clip(CircleShape).background(Color.White).border(1.5.dp, Color(0xFF4D9FFF), CircleShape))
                }
            }
        }
        // The toggle sits half outside the bar's top-left corner. Its label names the orientation
        // other than the current one.
        if (editMode && barSelected) Box(modifier = Modifier.align(Alignment.TopStart).offset(x = (-11).dp, y = (-11).dp).size(22.dp).clip(CircleShape).background(Color(0xF21E2A3D)).border(1.dp, Color(0xFF4D9FFF).copy(alpha = 0.7f), CircleShape).clickable(onClick = onToggleOrientation), contentAlignment = Alignment.Center) {
            Text(text = if (data.horizontal) "竖" else "横", color = Color(0xFF9DC1FF), fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
        // The delete button sits half outside the top-right corner and passes the whole bar to
        // onBarDelete.
        if (editMode && barSelected) Box(modifier = Modifier.align(Alignment.TopEnd).offset(x = 11.dp, y = (-11).dp).size(22.dp).clip(CircleShape).background(Color(0xF23A2328)).border(1.dp, Color(0xFFFF6B6B).copy(alpha = 0.7f), CircleShape).clickable(onClick = onBarDelete), contentAlignment = Alignment.Center) {
            Icon(imageVector = Icons.Filled.Close, contentDescription = "删除工具条", modifier = Modifier.size(13.dp), tint = Color(0xFFFF6B6B))
        }
    }
}

/**
 * One dock item placed freely at its slot. In edit mode with reordering enabled it can be
 * dragged; holding it over another item for a moment arms a merge with that item.
 */
@Composable
private fun DockItemFreeView(
    bar: DockBarData,
    item: WidgetData,
    index: Int,
    slot: DockItemSlotRect,
    slotCenters: List<Offset>,
    reorderEnabled: Boolean,
    editMode: Boolean,
    selected: Boolean,
    batchSelected: Boolean = false,
    ringState: LongPressRingState,
    launching: Boolean,
    onLaunchFinished: (String) -> Unit,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onLayoutStart: () -> Unit = {},
    onLayoutEnd: () -> Unit = {},
    onReorder: (String, Int) -> Unit = { _, _ -> },
    items: List<WidgetData> = emptyList(),
    slots: List<DockItemSlotRect> = emptyList(),
    mergeCandidate: Boolean = false,
    onMergeTargetChange: (String?) -> Unit = {},
    onMerge: (String, String) -> Unit = { _, _ -> }
) {
    // dragOff and the merge state are keyed on item id, so a reused slot composition does not
    // carry another item's drag.
    val density = LocalDensity.current
    val view = LocalView.current
    var dragOff by remember(item.id) { mutableStateOf(Offset.Zero) }
    var moving by remember(item.id) { mutableStateOf(false) }
    val canReorder = reorderEnabled && editMode
    var mergeHoverId by remember(item.id) { mutableStateOf<String?>(null) }
    var mergeArmed by remember(item.id) { mutableStateOf(false) }

    // Arm the merge only after hovering over the same item for 500 ms.
    LaunchedEffect(mergeHoverId) {
        // The effect restarts whenever the hover id changes, which cancels any pending delay. Only
        // an unbroken hover over one item reaches the arming step, and a hover of null disarms at
        // once.
        if (mergeHoverId == null) {
            mergeArmed = false
            return@LaunchedEffect
        }
        delay(500L)
        // This check runs after the delay; arming comes with a haptic tick.
        if (mergeHoverId != null) {
            mergeArmed = true
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    }

    val curX = slot.x + dragOff.x
    val curY = slot.y + dragOff.y
    val wDp = with(density) { slot.w.toDp() }
    val hDp = with(density) { slot.h.toDp() }

    // The parent learns about the target only once it is armed. The effect below reports every
    // change, including the change back to null.
    val armedReport = if (mergeArmed) mergeHoverId else null
    LaunchedEffect(armedReport) {
        onMergeTargetChange(armedReport)
    }

    Box(
        modifier = Modifier
            .offset { IntOffset(curX.roundToInt(), curY.roundToInt()) }
            .size(wDp, hDp)
            .zIndex(if (moving) 1f else 0f)
            .then(
                if (moving) {
                    Modifier.graphicsLayer {
                        scaleX = 1.06f
                        scaleY = 1.06f
                        shadowElevation = 6.dp.toPx()
                    }
                } else {
                    Modifier
                }
            )
            .pointerInput(canReorder, bar, item) {
                // Without reordering no drag detector is installed, so the drag reaches nothing
                // here and only DockItemView's tap handling acts.
                if (!canReorder) return@pointerInput
                detectDragGestures(
                    onDragStart = {
                        moving = true
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                        onLayoutStart()
                    },
                    onDragEnd = {
                        val hoverId = mergeHoverId
                        if (mergeArmed && hoverId != null) {
                            // An armed merge takes priority over reordering; the drop slot is not
                            // considered.
                            onMerge(item.id, hoverId)
                        } else {
                            val center = Offset(
                                slot.x + dragOff.x + slot.w / 2f,
                                slot.y + dragOff.y + slot.h / 2f
                            )
                            // Finds the slot whose center is nearest to the dragged center.
                            // Example: centers at x 46, 100 and 154, dragged center at 140: index
                            // 2 wins, and the item is reported to move to index 2.
                            val target = slotCenters.indices
                                .minByOrNull { (slotCenters[it] - center).getDistance() } ?: index
                            // A drop nearest to the item's own slot reports nothing.
                            if (target != index) {
                                onReorder(item.id, target)
                            }
                        }
                        mergeHoverId = null
                        mergeArmed = false
                        onMergeTargetChange(null)
                        moving = false
                        dragOff = Offset.Zero
                        onLayoutEnd()
                    },
                    onDragCancel = {
                        mergeHoverId = null
                        mergeArmed = false
                        onMergeTargetChange(null)
                        moving = false
                        dragOff = Offset.Zero
                        onLayoutEnd()
                    },
                    onDrag = { change, amount ->
                        change.consume()
                        dragOff += amount
                        val center = Offset(
                            slot.x + dragOff.x + slot.w / 2f,
                            slot.y + dragOff.y + slot.h / 2f
                        )
                        val hover = items.indices.firstOrNull { i ->
                            val other = slots.getOrNull(i)
                            // The hover target is the first other item whose slot contains the
                            // dragged center, edges included.
                            items[i].id != item.id && other != null &&
                                center.x in other.x..(other.x + other.w) &&
                                center.y in other.y..(other.y + other.h)
                        }?.let { items[it].id }
                        if (hover != mergeHoverId) {
                            // A new hover target disarms the merge and clears the parent's
                            // outline, so arming has to wait out the dwell again.
                            mergeHoverId = hover
                            mergeArmed = false
                            onMergeTargetChange(null)
                        }
                    }
                )
            }
    ) {
        // Arguments are positional. && binds tighter than ||, so batch selection shows only in
        // edit mode, while selected shows regardless.
        DockItemView(
            item,
            editMode,
            selected || batchSelected && editMode,
            ringState,
            launching,
            wDp,
            hDp,
            onLaunchFinished,
            onTap,
            onLongPress
        )
        // Drawn over the item while the parent names it as the armed merge target.
        if (mergeCandidate) {
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { alpha = 0.9f }
                    .border(2.dp, Color(0xFF34C759), RoundedCornerShape(6.dp))
            )
        }
    }
}

// Accessors for the drag state held by DockItemFreeView.
internal fun readDragOffset(state: MutableState<Offset>): Offset = state.value

/**
 * Replaces the value held in the state; composables that read it recompose.
 */
internal fun writeDragOffset(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

private fun readDragFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeDragFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/**
 * Each accessor reads or writes value on the state passed in and holds no state of its own.
 */
internal fun readDragId(state: MutableState<String>): String = state.value

internal fun readDragActive(state: MutableState<Boolean>): Boolean = state.value

internal fun writeDragActive(state: MutableState<Boolean>, active: Boolean) {
    state.value = active
}

/**
 * 画布已放置项渲染层。
 * **稳定 key**：按 id 作 key，widgets 列表重排时同一 id 的 PinnedWidgetView 保留其状态。
 */
@Composable
fun PinnedWidgetsLayer(
    widgets: List<WidgetData>,
    editMode: Boolean,
    selectedItemId: String?,
    ringState: LongPressRingState,
    launchingItemId: String? = null,
    onLaunchFinished: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    batchSelectedIds: Set<String> = emptySet(),
    onItemTap: (WidgetData) -> Unit,
    onItemLongPress: (WidgetData) -> Unit,
    onItemMove: (String, Float, Float) -> Unit,
    /** 世界命中测试：屏幕坐标 → 命中的画布项 id。 */
    worldHitIdAt: (Offset) -> String? = PinnedWidgetViewOffsetIgnore,
    /** 世界层轻点/长按/拖动：按命中项 id 派发。 */
    onWorldItemTap: (String) -> Unit = {},
    onWorldItemLongPress: (String) -> Unit = {},
    onWorldItemDragStart: (String) -> Unit = {},
    onWorldItemDragBy: (Offset) -> Unit = {},
    onWorldItemDragEnd: () -> Unit = {},
    /** SHAPE 项：按 id 取其子项。 */
    shapeChildrenProvider: (String) -> List<WidgetData> = { emptyList() },
    childHost: ShapeChildHost? = null
) {
    BoxWithConstraints(
        modifier = modifier.fillMaxSize()
    ) {
        // The layer's maximum size in pixels is used as the screen size for every widget's ratios
        // and drag bounds.
        val parentW = constraints.maxWidth.toFloat()
        val parentH = constraints.maxHeight.toFloat()

        widgets.forEach { widget ->
            key(widget.id) {
                // Callbacks are remembered per widget so they stay the same across recompositions
                // unless the widget or the callback changes. Only SHAPE widgets ask for their
                // children.
                PinnedWidgetView(
                    data = widget,
                    editMode = editMode,
                    selected = widget.id == selectedItemId,
                    batchSelected = widget.id in batchSelectedIds,
                    ringState = ringState,
                    launching = widget.id == launchingItemId,
                    onLaunchFinished = onLaunchFinished,
                    screenW = parentW,
                    screenH = parentH,
                    onTap = remember(onItemTap, widget) { { onItemTap(widget) } },
                    onLongPress = remember(onItemLongPress, widget) { { onItemLongPress(widget) } },
                    onMove = remember(onItemMove, widget) { { xRatio: Float, yRatio: Float -> onItemMove(widget.id, xRatio, yRatio) } },
                    worldHitIdAt = worldHitIdAt,
                    onWorldItemTap = onWorldItemTap,
                    onWorldItemLongPress = onWorldItemLongPress,
                    onWorldItemDragStart = onWorldItemDragStart,
                    onWorldItemDragBy = onWorldItemDragBy,
                    onWorldItemDragEnd = onWorldItemDragEnd,
                    shapeChildren = if (widget.type == WidgetType.SHAPE) shapeChildrenProvider(widget.id) else emptyList(),
                    childHost = childHost
                )
            }
        }
    }
}

// Sizes and positions one pinned widget, tracks its drag offset and layout
// coordinates, and renders it through DockItemView.
@Composable
private fun PinnedWidgetView(
    data: WidgetData,
    editMode: Boolean,
    selected: Boolean,
    batchSelected: Boolean = false,
    ringState: LongPressRingState,
    launching: Boolean,
    onLaunchFinished: (String) -> Unit,
    screenW: Float,
    screenH: Float,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    onMove: (Float, Float) -> Unit,
    worldHitIdAt: (Offset) -> String? = PinnedWidgetViewOffsetIgnore,
    onWorldItemTap: (String) -> Unit = {},
    onWorldItemLongPress: (String) -> Unit = {},
    onWorldItemDragStart: (String) -> Unit = {},
    onWorldItemDragBy: (Offset) -> Unit = {},
    onWorldItemDragEnd: () -> Unit = {},
    shapeChildren: List<WidgetData> = emptyList(),
    childHost: ShapeChildHost? = null,
) {
    val density = LocalDensity.current
    val view = LocalView.current
    var liveOffset by remember(data.id) { mutableStateOf(Offset.Zero) }
    var isDragging by remember { mutableStateOf(false) }
    var coords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // The gesture coroutine below restarts only when editMode or data changes. These holders let
    // it call the newest callbacks and child list without restarting.
    val latestWorldHitIdAt by rememberUpdatedState(worldHitIdAt)
    val latestShapeChildren by rememberUpdatedState(shapeChildren)
    val latestWorldItemDragStart by rememberUpdatedState(onWorldItemDragStart)
    val latestWorldItemDragBy by rememberUpdatedState(onWorldItemDragBy)
    val latestWorldItemDragEnd by rememberUpdatedState(onWorldItemDragEnd)
    val latestWorldItemTap by rememberUpdatedState(onWorldItemTap)
    val latestWorldItemLongPress by rememberUpdatedState(onWorldItemLongPress)

    val isStatusShape = data.isStatusBarShape
    // Widget sizes are stored in pixels; status-bar shapes span the full screen width.
    val widthDp = with(density) { (if (isStatusShape) screenW else data.width.coerceAtLeast(24f)).toDp() }
    val heightDp = with(density) { data.height.coerceAtLeast(24f).toDp() }
    // The sizes are converted back to pixels from the dp values, so the drag bounds match the
    // drawn size.
    val widthPx = with(density) { widthDp.toPx() }
    val heightPx = with(density) { heightDp.toPx() }
    // Status-bar shapes are pinned to x 0; only their vertical ratio is used.
    val pinPx = Offset(
        x = if (isStatusShape) 0f else data.pinXRatio * screenW,
        y = data.pinYRatio * screenH,
    )
    val displayPos = pinPx + liveOffset

    Box(
        modifier = Modifier
            .offset { IntOffset(displayPos.x.roundToInt(), displayPos.y.roundToInt()) }
            .size(widthDp, heightDp)
            .onGloballyPositioned { coords = it }
            .then(
                if (isDragging && !isStatusShape) {
                    Modifier.graphicsLayer {
                        scaleX = 1.04f
                        scaleY = 1.04f
                    }
                } else {
                    Modifier
                }
            )
            .pointerInput(editMode, data) {
                if (editMode) {
                    // A drag that starts on a child shape is forwarded to the world
                    // callbacks; otherwise the widget itself follows the finger.
                    awaitEachGesture {
                        // Converts a local point to root coordinates through the last layout.
                        // Before the first layout it falls back to the pin position plus the local
                        // point.
                        fun toWorld(local: Offset): Offset = coords?.localToRoot(local) ?: (pinPx + local)

                        // requireUnconsumed = false lets this detector see a down that an inner
                        // handler has already consumed.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // The hit is resolved once, at the down. It counts as a child only if it
                        // is non-empty and is one of this widget's shape children.
                        val hitId = latestWorldHitIdAt(toWorld(down.position))
                        val childId = hitId?.takeIf { id ->
                            id.isNotEmpty() && latestShapeChildren.any { it.id == id }
                        }
                        var totalDrag = Offset.Zero
                        var started = false
                        // Only the first pointer is followed; the loop ends when that pointer
                        // disappears or when no pointer is still pressed.
                        do {
                            val event = awaitPointerEvent()
                            val c = event.changes.firstOrNull { it.id == down.id } ?: break
                            val delta = c.positionChange()
                            totalDrag += delta
                            // No drag starts until the total movement passes the touch slop. Below
                            // the slop the gesture ends as a plain press.
                            if (!started && totalDrag.getDistance() > viewConfiguration.touchSlop) {
                                started = true
                                isDragging = true
                                if (!isStatusShape) {
                                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                }
                                if (childId != null) {
                                    latestWorldItemDragStart(childId)
                                }
                            }
                            if (started) {
                                if (childId != null) {
                                    latestWorldItemDragBy(delta)
                                } else {
                                    // Keep the widget inside the screen bounds.
                                    val next = liveOffset + delta
                                    // Clamps the offset so the widget stays on screen. Example:
                                    // width 1080, widget 300, pin x 700: x may range from -700 to
                                    // 80.
                                    liveOffset = Offset(
                                        x = if (isStatusShape) 0f else next.x.coerceIn(
                                            -pinPx.x,
                                            (screenW - widthPx - pinPx.x).coerceAtLeast(-pinPx.x),
                                        ),
                                        y = next.y.coerceIn(
                                            -pinPx.y,
                                            (screenH - heightPx - pinPx.y).coerceAtLeast(-pinPx.y),
                                        ),
                                    )
                                }
                                // The change is consumed only once dragging has started; changes
                                // below the slop are left unconsumed.
                                c.consume()
                            }
                        } while (event.changes.any { it.pressed })
                        if (started) {
                            if (childId != null) {
                                latestWorldItemDragEnd()
                            } else if (liveOffset != Offset.Zero) {
                                // The new place is reported as fractions of the screen, as it is stored.
                                onMove((pinPx.x + liveOffset.x) / screenW, (pinPx.y + liveOffset.y) / screenH)
                                // The local offset is cleared, so the widget stays at the new
                                // place only once the stored ratios update.
                                liveOffset = Offset.Zero
                            }
                        }
                        // Reset after every gesture, whether or not a drag started.
                        isDragging = false
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The world callbacks go through the latest holders, so DockItemView always calls the
        // current lambdas.
        DockItemView(
            data = data,
            editMode = editMode,
            selected = selected || (batchSelected && editMode),
            ringState = ringState,
            launching = launching,
            bitmapWidth = widthDp,
            bitmapHeight = heightDp,
            onLaunchFinished = onLaunchFinished,
            onTap = onTap,
            onLongPress = onLongPress,
            worldHitIdAt = { p -> latestWorldHitIdAt(p) },
            onWorldItemTap = { id -> latestWorldItemTap(id) },
            onWorldItemLongPress = { id -> latestWorldItemLongPress(id) },
            shapeChildren = shapeChildren,
            childHost = childHost,
        )
    }
}

// One dock item: press scale, launch animation, coordinate tracking and tap handling.
@Composable
private fun DockItemView(
    data: WidgetData,
    editMode: Boolean,
    selected: Boolean,
    ringState: LongPressRingState,
    launching: Boolean,
    bitmapWidth: Dp,
    bitmapHeight: Dp,
    onLaunchFinished: (String) -> Unit,
    onTap: () -> Unit,
    onLongPress: () -> Unit,
    worldHitIdAt: (Offset) -> String? = { null },
    onWorldItemTap: (String) -> Unit = {},
    onWorldItemLongPress: (String) -> Unit = {},
    shapeChildren: List<WidgetData> = emptyList(),
    childHost: ShapeChildHost? = null
) {
    // The item's layout coordinates, used to turn local touch points into root coordinates for
    // world hit tests and the long-press ring.
    var pos by remember { mutableStateOf<LayoutCoordinates?>(null) }
    val view = LocalView.current
    // Set at the down by the first pointerInput and read when the second one resolves a tap or
    // long press, which always comes after the down.
    var startResolvedId by remember { mutableStateOf<String?>(null) }
    val latestWorldHit = rememberUpdatedState(worldHitIdAt)
    val latestWorldTap = rememberUpdatedState(onWorldItemTap)
    val latestWorldLongPress = rememberUpdatedState(onWorldItemLongPress)
    val latestTap = rememberUpdatedState(onTap)
    val latestLongPress = rememberUpdatedState(onLongPress)
    // Launch progress runs from 0 to 1; graphicsLayer maps it to growth and fading.
    val launchProgress = remember { Animatable(0f) }

    // Launching plays a 320 ms animation to 1, then reports the id. Switching back snaps the
    // progress to 0 so the item reappears at once.
    LaunchedEffect(launching) {
        if (launching) {
            launchProgress.animateTo(1f, tween(320, easing = emphasizedEasing))
            onLaunchFinished(data.id)
        } else if (launchProgress.value > 0f) {
            launchProgress.snapTo(0f)
        }
    }

    var pressed by remember { mutableStateOf(false) }
    var tapStartedInDockChild by remember { mutableStateOf(false) }
    var tapStartedInTaskbarIcon by remember { mutableStateOf(false) }

    // Pressing shrinks the item to 96 %. Status-bar shapes keep full size.
    val pressScale by animateFloatAsState(
        targetValue = if (pressed && !data.isStatusBarShape) 0.96f else 1f,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 900f),
        label = "dockPressScale"
    )
    Box(
        Modifier
            .size(bitmapWidth, bitmapHeight)
            .onGloballyPositioned { pos = it }
            .graphicsLayer {
                val progress = launchProgress.value
                // Example: at progress 0.5 with no press, scale is 1.225 and alpha 0.5. At 1 the
                // item is 1.45 times its size and invisible.
                val scale = pressScale * (1f + 0.45f * progress)
                scaleX = scale
                scaleY = scale
                alpha = 1f - progress
            }
            .then(
                if (selected) Modifier.border(
                    1.5.dp,
                    Color(0xFF4D9FFF),
                    RoundedCornerShape(12.dp)
                ) else Modifier
            )
            .pointerInput(data.id, shapeChildren, data.style.contentPadding) {
                // This detector only records where the press began and whether it counts as
                // pressed. It never consumes events, so the tap detector below still sees them.
                awaitEachGesture {
                    val down = awaitFirstDown()
                    // True when the press lands on a shape child. The tap and long-press handlers
                    // then stay silent and leave the press to the child.
                    tapStartedInDockChild = shapeChildAt(
                        point = down.position,
                        shapeData = data,
                        shapeChildren = shapeChildren,
                        contentPadding = data.style.contentPadding
                    ) != null
                    // A press on a taskbar icon belongs to the icon (its own tap and menu).
                    tapStartedInTaskbarIcon = data.type == WidgetType.TASKBAR && !tapStartedInDockChild &&
                        TaskbarIconHits.hitAt(data.id, down.position, data.style.contentPadding) != null
                    // The press point is turned into root coordinates for the world hit test.
                    // Before the first layout the local point is used as it is.
                    startResolvedId = latestWorldHit.value(pos?.let {
                        it.positionInRoot() + down.position
                    } ?: down.position)
                    // A press on a child or a taskbar icon does not shrink the whole item.
                    if (!tapStartedInDockChild && !tapStartedInTaskbarIcon) {
                        pressed = true
                    }
                    waitForUpOrCancellation()
                    // Cleared on up or cancel, so the press scale always springs back.
                    pressed = false
                }
            }
            .pointerInput(editMode, data.id) {
                // In edit mode a world hit resolved at the down takes priority over this item's
                // own tap and long press.
                if (editMode) {
                    detectTapGesturesWithRing(
                        ringState = ringState,
                        toRoot = { local -> pos?.localToRoot(local) ?: local },
                        view = view,
                        onTap = {
                            if (!tapStartedInDockChild) {
                                // let returns the world callback's result when an id was resolved,
                                // so the local tap runs only when no id was found. A tap that
                                // began on a taskbar icon still reaches this handler.
                                startResolvedId?.let(latestWorldTap.value) ?: latestTap.value()
                            }
                        },
                        onLongPress = {
                            if (!tapStartedInDockChild && !tapStartedInTaskbarIcon) {
                                // Long presses are withheld for both child and taskbar-icon
                                // presses, so the icon can keep its own menu.
                                startResolvedId?.let(latestWorldLongPress.value) ?: latestLongPress.value()
                            }
                        }
                    )
                } else {
                    // Outside edit mode there is no world routing; taps and long presses go
                    // straight to this item's callbacks.
                    detectTapGesturesWithRing(
                        ringState = ringState,
                        toRoot = { local -> pos?.localToRoot(local) ?: local },
                        view = view,
                        onTap = { if (!tapStartedInDockChild) latestTap.value() },
                        onLongPress = {
                            if (!tapStartedInDockChild && !tapStartedInTaskbarIcon) {
                                latestLongPress.value()
                            }
                        }
                    )
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        DockItemContent(data, shapeChildren, childHost)
    }
}


/**
 * Draws an item's content. An APP item gets a styled tile with its icon, dimmed by the style
 * opacity. Every other type goes to WidgetView with its shape children and host.
 */
@Composable
fun DockItemContent(
    item: WidgetData,
    shapeChildren: List<WidgetData> = emptyList(),
    childHost: ShapeChildHost? = null,
) {
    if (item.type == WidgetType.APP) {
        // Styled app icon. With a foreground override, skip the base icon;
        // only the override draws.
        val style = item.style
        StyledContainer(
            item,
            Modifier
                .fillMaxSize()
                // Icon opacity dims the whole item (icon + tile).
                .graphicsLayer { alpha = style.opacity }
                .padding(2.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Base icon renders only when no foreground override is set.
            if (!hasForegroundOverride(style)) {
                // Drawn only without a foreground override. The icon mask from the style is
                // applied on top of full size.
                AppIcon(
                    item.packageName ?: "",
                    modifier = Modifier.fillMaxSize().then(iconMaskModifier(style.iconMask))
                )
            }
        }
    } else {
        // Every non-app type, SHAPE included, is drawn here. Shape children and the host are
        // passed through, so a shape can draw its nested items.
        WidgetView(
            item,
            Modifier.fillMaxSize(),
            shapeChildren = shapeChildren,
            shapeChildHost = childHost,
        )
    }
}
