package com.talleto.launcher.dock

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import com.talleto.launcher.canvas.LongPressRingState
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.widget.ShapeChildHost

// Accessors for the drag state held by DockItemFreeView.
internal fun readDragOffset(state: MutableState<Offset>): Offset = state.value

/**
 * Writing the value notifies every reader of this state, so composables that read it recompose on
 * the next frame.
 */
internal fun writeDragOffset(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

private fun readDragFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun writeDragFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

/**
 * A read during composition subscribes the caller to later changes of the id.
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
    worldHitIdAt: (Offset) -> String = { "" },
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
        // Pixel bounds from the incoming constraints, shared by every item as its parent size.
        val parentW = constraints.maxWidth.toFloat()
        val parentH = constraints.maxHeight.toFloat()

        // Each item is keyed by its id, so reordering the list moves an item's remembered state
        // with it instead of handing it to whichever item now sits at that position.
        widgets.forEach { widget ->
            key(widget.id) {
                // The remembered lambdas are rebuilt only when the callback or that widget
                // changes, so unchanged items receive the same instances across recompositions.
                // Only SHAPE items call shapeChildrenProvider; every other type gets an empty
                // list.
                PinnedWidgetView(
                    data = widget,
                    editMode = editMode,
                    isSelected = widget.id == selectedItemId,
                    isBatchSelected = widget.id in batchSelectedIds,
                    ringState = ringState,
                    isLaunching = widget.id == launchingItemId,
                    onLaunchFinished = onLaunchFinished,
                    parentWidthPx = parentW,
                    parentHeightPx = parentH,
                    onTap = remember(onItemTap, widget) { { onItemTap(widget) } },
                    onLongPress = remember(onItemLongPress, widget) { { onItemLongPress(widget) } },
                    onMove = remember(onItemMove, widget) { { dx: Float, dy: Float -> onItemMove(widget.id, dx, dy) } },
                    worldHitIdAt = worldHitIdAt,
                    onWorldItemTap = onWorldItemTap,
                    onWorldItemLongPress = onWorldItemLongPress,
                    onWorldItemDragStart = onWorldItemDragStart,
                    onWorldItemDragBy = onWorldItemDragBy,
                    onWorldItemDragEnd = onWorldItemDragEnd,
                    shapeChildren = if (widget.type == WidgetType.SHAPE) shapeChildrenProvider(widget.id) else emptyList(),
                    shapeChildHost = childHost
                )
            }
        }
    }
}
