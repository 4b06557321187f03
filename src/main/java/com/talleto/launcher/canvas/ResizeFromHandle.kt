/*
 * Turns one pointer's drag on a corner handle into resize deltas. It ignores a press that lands
 * outside the claim radius. Positions are converted to root coordinates and differenced event by
 * event. Nothing is reported until the total movement passes touch slop, and the end callback
 * fires when that pointer lifts or disappears.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * 在角句柄上拖拽时连续上报缩放增量：
 * - 落点必须在 [corner] 对应角点的 [claimRadiusPx] 范围内，否则不处理。
 * - 拖动距离超过 touchSlop 后调用 [onResizeStart]，之后每次移动上报 [onResize]；抬起或指针消失时调用 [onResizeEnd]。
 *
 * 坐标经 [handleCoords] 转到根坐标系求增量，再除以画布缩放得到挂件本地增量。
 */
internal suspend fun AwaitPointerEventScope.resizeFromHandle(
    corner: HandleCorner,
    claimRadiusPx: Float,
    viewport: State<ViewportState>,
    onResizeStart: () -> Unit,
    onResize: (HandleCorner, Offset) -> Unit,
    onResizeEnd: () -> Unit,
    handleCoords: MutableState<LayoutCoordinates?>,
) {
    // 等首个按下，不要求未被消费。
    val down = awaitFirstDown(requireUnconsumed = false)
    // 命中门槛：落点在句柄本地坐标系中相对所选角点的距离。
    val cornerPos = when (corner) {
        HandleCorner.TOP_LEFT -> Offset(0f, 0f)
        HandleCorner.TOP_RIGHT -> Offset(size.width.toFloat(), 0f)
        HandleCorner.BOTTOM_LEFT -> Offset(0f, size.height.toFloat())
        HandleCorner.BOTTOM_RIGHT -> Offset(size.width.toFloat(), size.height.toFloat())
    }
    // Example: a 48×48 handle with BOTTOM_RIGHT at (48, 48) and a down at (30, 30) is about 25.5
    // px away, so a 24 px radius rejects it with no callbacks at all.
    if ((down.position - cornerPos).getDistance() > claimRadiusPx) return

    // Root coordinates keep the deltas independent of where the handle itself moves while the
    // widget resizes.
    val startRootPos = toRoot(handleCoords, down.position)
    var prevRootPos = startRootPos
    var claimed = false

    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id }
        // This also fires when the drag never passed slop, so onResizeEnd can run without a
        // matching onResizeStart.
        if (change == null || !change.pressed) {
            onResizeEnd()
            return
        }
        val rootPos = toRoot(handleCoords, change.position)
        val rootDelta = rootPos - prevRootPos
        prevRootPos = rootPos
        // root 增量需除以画布缩放才得到挂件本地增量。
        val scale = viewport.value.scale.coerceAtLeast(0.05f)
        val localDelta = Offset(rootDelta.x / scale, rootDelta.y / scale)

        if (!claimed) {
            // Slop is measured in root pixels from the down point. Movement before the claim is
            // not replayed; only the latest step is reported.
            val total = rootPos - startRootPos
            if (total.getDistance() > viewConfiguration.touchSlop) {
                claimed = true
                onResizeStart()
                change.consume()
                if (localDelta != Offset.Zero) onResize(corner, localDelta)
            }
        } else {
            // Zero-length moves after the claim are neither consumed nor reported.
            if (localDelta != Offset.Zero) {
                change.consume()
                onResize(corner, localDelta)
            }
        }
    }
}

/** 将相对于 handleCoords 的局部坐标转到屏幕根坐标系。 */
private fun toRoot(handleCoords: MutableState<LayoutCoordinates?>, pos: Offset): Offset {
    val c = handleCoords.value
    // Without attached coordinates, the local position is used unchanged.
    return if (c != null) c.localToRoot(pos) else pos
}
