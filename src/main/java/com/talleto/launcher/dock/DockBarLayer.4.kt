package com.talleto.launcher.dock

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.talleto.launcher.canvas.LongPressRingState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData
import kotlinx.coroutines.delay
import kotlin.math.roundToInt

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
    onLaunchFinished: (String?) -> Unit,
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
    val density = LocalDensity.current
    val view = LocalView.current
    // Drag and merge state is keyed on the item id, so it resets when this slot shows a different
    // item.
    var dragOff by remember(item.id) { mutableStateOf(Offset.Zero) }
    var moving by remember(item.id) { mutableStateOf(false) }
    val canReorder = reorderEnabled && editMode
    var mergeHoverId by remember(item.id) { mutableStateOf<String?>(null) }
    var mergeArmed by remember(item.id) { mutableStateOf(false) }

    // Arm the merge only after hovering over the same item for 500 ms.
    LaunchedEffect(mergeHoverId) {
        if (mergeHoverId == null) {
            mergeArmed = false
            return@LaunchedEffect
        }
        delay(500L)
        if (mergeHoverId != null) {
            mergeArmed = true
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        }
    }

    val curX = slot.x + dragOff.x
    val curY = slot.y + dragOff.y
    val wDp = with(density) { slot.w.toDp() }
    val hDp = with(density) { slot.h.toDp() }

    // Only an armed hover is reported. Re-keying on this value notifies the parent once per change
    // rather than on every drag frame.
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
                            // An armed merge takes priority over reordering, and the item is not
                            // moved to a slot.
                            onMerge(item.id, hoverId)
                        } else {
                            val center = Offset(
                                slot.x + dragOff.x + slot.w / 2f,
                                slot.y + dragOff.y + slot.h / 2f
                            )
                            // Dropping snaps to the slot whose centre is nearest the dragged
                            // item's centre. For example, slot.x 100, w 80 and dragOff.x 30 give a
                            // centre x of 170. With no slot centres it keeps its current index.
                            val target = slotCenters.indices
                                .minByOrNull { (slotCenters[it] - center).getDistance() } ?: index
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
                            // Items and slots are matched by index, the item never hovers itself,
                            // and the first containing slot wins when slots overlap.
                            items[i].id != item.id && other != null &&
                                center.x in other.x..(other.x + other.w) &&
                                center.y in other.y..(other.y + other.h)
                        }?.let { items[it].id }
                        if (hover != mergeHoverId) {
                            mergeHoverId = hover
                            mergeArmed = false
                            onMergeTargetChange(null)
                        }
                    }
                )
            }
    ) {
        // `&&` binds tighter than `||`, so batch selection is shown only in edit mode.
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
