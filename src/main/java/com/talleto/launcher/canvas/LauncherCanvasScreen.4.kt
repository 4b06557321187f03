/*
 * Moves or resizes whatever is selected on the launcher canvas from menu commands. Selection
 * states are checked in a fixed order: dock bar, then top-level widget, then child inside a shape,
 * then dock item, and only the first non-null one is acted on. Widget edits go through
 * updateWidget or nudgeWidgetBy, and dock edits go through the bar helpers, reorderDockItem or
 * updateDockItem. barAutoSize works out a bar's pixel size from its item count and item size.
 */
package com.talleto.launcher.canvas

import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.dock.DOCK_BAR_PADDING
import com.talleto.launcher.dock.DOCK_ITEM_SPACING

/** 菜单微调：按 dx/dy 移动选中的 Bar、控件、子项，或在 Bar 内挪动 dock 项的位置。 */
fun menuNudge(
    view: View,
    viewportState: MutableState<ViewportState>,
    barState: MutableState<String?>,
    dockItems: MutableState<List<DockBarData>>,
    density: Density,
    selectedId: MutableState<String?>,
    state: MutableState<List<WidgetData>>,
    selectedChildId: MutableState<String?>,
    selectedDockItemId: MutableState<String?>,
    dx: Float,
    dy: Float,
) {
    // 若选中的是 Bar，交给 Bar 的微调
    if (barState.value != null) {
        // A selected bar takes priority, so widget, child and dock-item selections are ignored
        // while it is set.
        menuBarNudge(view, dockItems, barState, density, dx, dy)
        return
    }
    selectedId.value?.let { id ->
        val widget = state.value.find { it.id == id } ?: return
        // Pinned widgets store their position as fractions of the view size, so the pixel delta is
        // converted to a ratio.
        if (widget.pinned) {
            // 固定控件：按屏宽/屏高换算成占比后移动，并夹在屏内
            val sw = view.width.toFloat().coerceAtLeast(1f)
            val sh = view.height.toFloat().coerceAtLeast(1f)
            val clampW = widget.width.coerceAtLeast(24f)
            val clampH = widget.height.coerceAtLeast(24f)
            // This is the largest ratio that keeps the widget's far edge on screen. For example, a
            // 1080 px view and a 200 px widget give 880/1080 ≈ 0.815.
            val maxTX = (view.width - clampW).coerceAtLeast(0f) / sw
            val maxTY = (view.height - clampH).coerceAtLeast(0f) / sh
            updateWidget(state, view, viewportState, widget.id) {
                it.copy(
                    pinXRatio = if (it.isStatusBarShape) 0f
                    else (it.pinXRatio + dx / sw).coerceIn(0f, maxTX),
                    pinYRatio = (it.pinYRatio + dy / sh).coerceIn(0f, maxTY),
                )
            }
        } else {
            // Unpinned widgets are moved on the canvas instead of by screen ratio.
            nudgeWidgetBy(viewportState, state, widget.id, dx, dy)
        }
        return
    }
    selectedChildId.value?.let { childId ->
        val child = state.value.find { it.id == childId && it.parentShapeId != null }
            ?: return
        // Child offsets are in canvas units, so the screen delta is divided by the viewport scale.
        // At scale 0.5, dx 10 moves x by 20. The 0.05 floor caps the boost at 20 times.
        val scale = viewportState.value.scale.coerceAtLeast(0.05f)
        updateWidget(state, view, viewportState, child.id) {
            it.copy(
                x = child.x + dx / scale,
                y = child.y + dy / scale,
            )
        }
        return
    }
    selectedDockItemId.value?.let { itemId ->
        val item = dockItems.value.firstNotNullOfOrNull { bar ->
            bar.items.firstOrNull { it.id == itemId }?.let { bar to it }
        } ?: return
        val bar = item.first
        val fromIndex = bar.items.indexOfFirst { it.id == itemId }
        if (fromIndex < 0) return
        // A dock item is not moved freely. The nudge reorders it along the bar's axis, and only
        // the sign of the delta matters.
        val direction = if (bar.horizontal) dx else dy
        if (direction == 0f) return
        val delta = if (direction > 0f) 1 else -1
        // The item moves one slot and is clamped to the ends, so a nudge past the first or last
        // slot changes nothing.
        val toIndex = (fromIndex + delta).coerceIn(0, bar.items.size - 1)
        if (toIndex != fromIndex) {
            reorderDockItem(dockItems, bar.id, itemId, toIndex)
        }
    }
}

/** 菜单：按给定 dp 设置选中元素的尺寸（状态栏形状的宽度保持不变）；子项夹在父容器内。 */
fun menuResize(
    density: Density,
    view: View,
    barState: MutableState<String?>,
    dockItems: MutableState<List<DockBarData>>,
    selectedId: MutableState<String?>,
    state: MutableState<List<WidgetData>>,
    viewportState: MutableState<ViewportState>,
    selectedChildId: MutableState<String?>,
    selectedDockItemId: MutableState<String?>,
    newWidth: Float?,
    newHeight: Float?,
) {
    // Null keeps the current dimension. Otherwise the dp value is converted to pixels.
    val wPx = newWidth?.let { with(density) { it.dp.toPx() } }
    val hPx = newHeight?.let { with(density) { it.dp.toPx() } }
    // Widget and child sizes are limited to 24 to 1200 dp.
    val minPx = with(density) { 24.dp.toPx() }
    val maxPx = with(density) { 1200.dp.toPx() }
    // 选中 Bar：交给 Bar 的尺寸调整（传入原始 dp 值）
    if (barState.value != null) {
        // The bar resize gets the raw dp values, not the pixel values.
        menuBarResize(density, view, dockItems, barState, newWidth, newHeight)
        return
    }
    val id = selectedId.value
    if (id != null) {
        val w = state.value.find { it.id == id } ?: return
        val nextW = if (w.isStatusBarShape) w.width else (wPx ?: w.width).coerceIn(minPx, maxPx)
        val nextH = (hPx ?: w.height).coerceIn(minPx, maxPx)
        if (w.pinned) {
            // 固定控件：位置占比夹回屏内
            val sw = view.width.toFloat().coerceAtLeast(1f)
            val sh = view.height.toFloat().coerceAtLeast(1f)
            // A larger size narrows the allowed ratio range, so the existing ratios are clamped
            // again.
            val maxTX = (view.width - nextW).coerceAtLeast(0f) / sw
            val maxTY = (view.height - nextH).coerceAtLeast(0f) / sh
            updateWidget(state, view, viewportState, w.id) {
                it.copy(
                    width = nextW,
                    height = nextH,
                    pinXRatio = if (it.isStatusBarShape) 0f else it.pinXRatio.coerceIn(0f, maxTX),
                    pinYRatio = it.pinYRatio.coerceIn(0f, maxTY),
                )
            }
        } else {
            updateWidget(state, view, viewportState, w.id) {
                it.copy(
                    width = nextW,
                    height = nextH,
                    x = if (it.isStatusBarShape) 0f else it.x,
                )
            }
        }
        return
    }
    // 子项：尺寸与位置夹在父容器内边距以内，不缩放
    selectedChildId.value?.let { childId ->
        val child = state.value.find { it.id == childId && it.parentShapeId != null }
            ?: return
        val parent = state.value.find { it.id == child.parentShapeId } ?: return
        val pad = parent.style.contentPadding
        // A status-bar parent spans the whole view width. For example, a 300 px parent with 12 px
        // padding gives innerW 276.
        val innerW = (if (parent.isStatusBarShape) view.width.toFloat() else parent.width) - pad * 2
        val innerH = parent.height - pad * 2
        // The upper bound is floored at minPx so coerceIn still has a valid range when the
        // parent's inner area is under 24 dp.
        val nextW = (wPx ?: child.width).coerceIn(minPx, innerW.coerceAtLeast(minPx))
        val nextH = (hPx ?: child.height).coerceIn(minPx, innerH.coerceAtLeast(minPx))
        // Position is clamped so the resized child stays inside the parent's padded area.
        val maxX = (innerW - nextW).coerceAtLeast(0f)
        val maxY = (innerH - nextH).coerceAtLeast(0f)
        updateWidget(state, view, viewportState, child.id) {
            it.copy(
                width = nextW,
                height = nextH,
                x = it.x.coerceIn(0f, maxX),
                y = it.y.coerceIn(0f, maxY),
            )
        }
        return
    }
    selectedDockItemId.value?.let { itemId ->
        val bar = dockItems.value.firstOrNull { bar -> bar.items.any { it.id == itemId } } ?: return
        updateDockItem(dockItems, bar.id, itemId) { it }
    }
}
