package com.talleto.launcher.dock

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.canvas.LongPressRingState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.widget.StyleSurface
import kotlin.math.roundToInt

@Composable
private fun DockBarView(
    data: DockBarData,
    editMode: Boolean,
    selectedItemId: String?,
    barSelected: Boolean,
    batchSelectedIds: Set<String> = emptySet(),
    ringState: LongPressRingState?,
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
    var dragOffset by remember(data.id) { mutableStateOf(Offset.Zero) }
    var isDragging by remember { mutableStateOf(false) }
    var mergeTargetId by remember(data.id) { mutableStateOf<String?>(null) }
    // Item size is clamped to 28..96 dp before conversion, so stored values outside that range
    // still lay out.
    val itemPx = with(density) { data.itemSize.coerceIn(28f, 96f).dp.toPx() }
    val spacingPx = with(density) { DOCK_ITEM_SPACING.toPx() }
    val padPx = with(density) { DOCK_BAR_PADDING.toPx() }
    val itemCount = data.items.size
    // A stored width means the user has sized the bar, and items are then spread across it instead
    // of packed.
    val evenSpread = data.widthPx != null
    // Length along the bar's axis and thickness across it
    val lengthPx = itemCount * itemPx + (itemCount - 1).coerceAtLeast(0) * spacingPx + 2 * padPx
    // For example, 4 items at 100 px, 20 px spacing and 10 px padding give a length of 4*100 +
    // 3*20 + 2*10 = 480 px and a thickness of 120 px. With no items, the length is just the
    // padding.
    val thicknessPx = itemPx + 2 * padPx
    val autoW = if (data.horizontal) lengthPx else thicknessPx
    val autoH = if (data.horizontal) thicknessPx else lengthPx
    var widthOverride by remember(data.id) { mutableStateOf<Float?>(null) }
    var heightOverride by remember { mutableStateOf<Float?>(null) }
    var resizeBaseOffset by remember(data.id) { mutableStateOf(Offset.Zero) }
    // A live resize override wins over the stored size, which wins over the content-derived size.
    // The 24 px floor keeps handles and buttons from collapsing.
    val displayW = (widthOverride ?: data.widthPx ?: autoW).coerceAtLeast(24f)
    val displayH = (heightOverride ?: data.heightPx ?: autoH).coerceAtLeast(24f)
    val baseXPx = data.xRatio * screenW
    val baseYPx = data.yRatio * screenH
    // The live drag and resize offsets sit on top of the stored ratio position until a gesture
    // ends and the new ratios are saved.
    val barXPx = baseXPx + dragOffset.x + resizeBaseOffset.x
    val barYPx = baseYPx + dragOffset.y + resizeBaseOffset.y
    Box(modifier = Modifier.offset { IntOffset(barXPx.roundToInt(), barYPx.roundToInt()) }.requiredSize(width = with(density) { displayW.toDp() }, height = with(density) { displayH.toDp() }), contentAlignment = Alignment.TopStart) {
        val barShape = dockBarShape(data.style.cornerRadius, data.style.fullRound)
        // The gesture is keyed on data so it restarts with fresh baseXPx and displayW after a move
        // is saved.
        StyleSurface(style = data.style, shape = barShape, modifier = Modifier.fillMaxSize().graphicsLayer { alpha = data.style.opacity }.then(if (editMode) Modifier.border(1.dp, Color(0xFF4D9FFF).copy(alpha = 0.85f), barShape) else Modifier).then(if (isDragging) Modifier.graphicsLayer { scaleX = 1.03f; scaleY = 1.03f } else Modifier).pointerInput(editMode, data) {
            // On drag end, the bar is clamped fully on screen. The coerceAtLeast(0f) keeps the
            // range valid when the bar is larger than the screen, because coerceIn throws if max <
            // min. The offset is reset only after onBarMove so the saved ratio takes over. A
            // cancel discards the drag.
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
            val slots = (0 until itemCount).map { dockItemSlot(it, itemCount, data.horizontal, itemPx, spacingPx, padPx, displayW, displayH, evenSpread) }
            val centers = slots.map { Offset(it.x + it.w / 2f, it.y + it.h / 2f) }
            // Slots and centres are computed once for all items and shared, so each item can
            // hit-test its neighbours while it is dragged.
            data.items.forEachIndexed { index, item ->
                key(item.id) {
                    val slot = slots[index]
                    DockItemFreeView(
                        data = data, item = item, index = index, slot = slot, slotCenters = centers,
                        reorderEnabled = reorderEnabled, editMode = editMode,
                        isEditSelected = editMode && item.id == selectedItemId,
                        isBatchSelected = item.id in batchSelectedIds,
                        ringState = ringState, isLaunching = item.id == launchingItemId,
                        onLaunchFinished = onLaunchFinished,
                        onTap = remember(onItemTap, item) { { onItemTap(item) } },
                        onLongPress = remember(onItemLongPress, item) { { onItemLongPress(item) } },
                        onItemLayoutStart = onItemLayoutStart, onItemLayoutEnd = onItemLayoutEnd,
                        onItemReorder = onItemReorder,
                        allItems = data.items, allSlots = slots,
                        isMergeTarget = item.id == mergeTargetId,
                        onMergeTargetChange = { id: String?-> if (mergeTargetId != id) mergeTargetId = id },
                        onMerge = { dragId: String, targetId: String ->
                            mergeTargetId = null
                            onItemMerge(dragId, targetId)
                        },
                    )
                }
            }
        }
        if (editMode && barSelected) {
            // Corner handles: alignment to (isLeft, isTop)
            val handles = listOf(Alignment.TopStart to (true to true), Alignment.TopEnd to (false to true), Alignment.BottomStart to (true to false), Alignment.BottomEnd to (false to false))
            // Left and top handles grow the bar toward negative x or y, so they subtract the drag
            // amount and shift the origin.
            handles.forEach { (alignment, lr) ->
                val (isLeft, isTop) = lr
                // On drag start, the overrides are seeded with the displayed size, so deltas
                // accumulate from what is on screen. Example: with the left handle, oldW 200 and a
                // drag of -30 give newW 230, and the origin moves 30 px left so the right edge
                // stays put. At the 24 px floor, the origin moves only by the size change actually
                // applied. On drag end, the new position is saved as a ratio and the size in
                // absolute px, without clamping to the screen.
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
                    // The 26 dp box is the touch target. Only this 12 dp dot is drawn.
                    Box(modifier = Modifier.size(12.dp).clip(CircleShape).background(Color.White).border(1.5.dp, Color(0xFF4D9FFF), CircleShape))
                }
            }
        }
        // The -11 dp offset on a 22 dp button centres it on the bar's corner. The label names the
        // orientation the toggle switches to.
        if (editMode && barSelected) Box(modifier = Modifier.align(Alignment.TopStart).offset(x = (-11).dp, y = (-11).dp).size(22.dp).clip(CircleShape).background(Color(0xF21E2A3D)).border(1.dp, Color(0xFF4D9FFF).copy(alpha = 0.7f), CircleShape).clickable(onClick = onToggleOrientation), contentAlignment = Alignment.Center) {
            Text(text = if (data.horizontal) "竖" else "横", color = Color(0xFF9DC1FF), fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
        // The delete button mirrors the orientation button on the top-end corner.
        if (editMode && barSelected) Box(modifier = Modifier.align(Alignment.TopEnd).offset(x = 11.dp, y = (-11).dp).size(22.dp).clip(CircleShape).background(Color(0xF23A2328)).border(1.dp, Color(0xFFFF6B6B).copy(alpha = 0.7f), CircleShape).clickable(onClick = onBarDelete), contentAlignment = Alignment.Center) {
            Icon(imageVector = Icons.Filled.Close, contentDescription = "删除工具条", modifier = Modifier.size(13.dp), tint = Color(0xFFFF6B6B))
        }
    }
}
