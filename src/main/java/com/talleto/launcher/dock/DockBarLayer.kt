package com.talleto.launcher.dock

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType

val DOCK_ITEM_SIZE = 48.dp
val DOCK_ITEM_SPACING = 6.dp // 像素级紧凑间距，不强制 spaceEvenly
val DOCK_BAR_PADDING = 6.dp

private const val MERGE_DWELL_MS = 500L   // 停留多久预览融合

/** dock 最少可见的像素数 */
const val BAR_MIN_VISIBLE_PX = 24f
private const val MIN_BAR_SIZE_PX = 24f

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

fun dockDefaultSlot(
    index: Int, n: Int, isHoriz: Boolean,
    slotPx: Float, spacingPx: Float, pad: Float,
    boxW: Float, boxH: Float, evenlySpread: Boolean = false,
): DockItemSlotRect {
    val barLong = if (isHoriz) boxW else boxH
    val barCross = if (isHoriz) boxH else boxW
    // A count of zero or less is laid out as one item, so the gap count never goes negative.
    val safeCount = n.coerceAtLeast(1)
    val itemsTotal = safeCount * slotPx
    val gapCount = (safeCount - 1).toFloat()
    val innerLong = barLong - 2f * pad
    val minTotalSpacing = gapCount * spacingPx
    // Spreading applies only when the inner length exceeds items plus minimum gaps. For example,
    // with an inner length of 300, three 48-px slots and 6-px spacing, each gap becomes
    // (300-144)/2 = 78.
    val effectiveSpacing =
        if (evenlySpread && safeCount > 1 && innerLong > itemsTotal + minTotalSpacing) {
            (innerLong - itemsTotal) / gapCount
        } else {
            spacingPx
        }
    val usedLong = itemsTotal + gapCount * effectiveSpacing
    // When the items overflow, centering is clamped so they start at the padding and run past the
    // far end.
    val startOffset = pad + ((innerLong - usedLong) / 2f).coerceAtLeast(0f)
    val crossStart = pad + (barCross - 2f * pad - slotPx) / 2f
    val along = startOffset + index * (slotPx + effectiveSpacing)
    return if (isHoriz) {
        DockItemSlotRect(along, crossStart, slotPx, slotPx)
    } else {
        DockItemSlotRect(crossStart, along, slotPx, slotPx)
    }
}

internal fun dockMergeTargetIdOf(
    items: List<WidgetData>,
    slotRects: List<DockItemSlotRect>,
    activeItem: WidgetData,
    activeCx: Float,
    activeCy: Float,
): String? {
    if (activeItem.type == WidgetType.FOLDER) return null
    items.forEachIndexed { index, item ->
        if (item.id == activeItem.id) return@forEachIndexed
        if (item.type != WidgetType.APP && item.type != WidgetType.FOLDER) return@forEachIndexed
        // Rects are matched to items by index. The first slot containing the center wins, with
        // edges inclusive.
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
        // The 50 is percent, which gives a pill shape.
        RoundedCornerShape(50)
    } else {
        RoundedCornerShape(with(LocalDensity.current) { cornerPx.toDp() })
    }
}
