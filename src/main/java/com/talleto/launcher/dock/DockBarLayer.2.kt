package com.talleto.launcher.dock

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import com.talleto.launcher.canvas.LongPressRingState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetData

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
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // These locals hide the scope's Dp maxWidth/maxHeight and hold raw pixel bounds from the
        // constraints, so the bars get pixel values for clamping moves and resizes.
        val maxWidth = constraints.maxWidth.toFloat()
        val maxHeight = constraints.maxHeight.toFloat()
        // Box stacks children in order, so later bars in the list draw over earlier ones.
        for (dockBar in dockBars) {
            // Keying by id keeps each bar's internal composition state (such as an in-progress
            // drag or resize) attached to that bar when the list is reordered or a bar is removed,
            // instead of passing it to whichever bar takes its position.
            key(dockBar.id) {
                // Each wrapper captures this iteration's bar, so bar-level callbacks report the
                // bar that fired them.
                DockBarView(
                    dockBar = dockBar,
                    editMode = editMode,
                    selectedItemId = selectedItemId,
                    isSelected = selectedBarId == dockBar.id,
                    batchSelectedIds = batchSelectedIds,
                    ringState = ringState,
                    launchingItemId = launchingItemId,
                    onLaunchFinished = onLaunchFinished,
                    maxWidth = maxWidth,
                    maxHeight = maxHeight,
                    onItemTap = { onItemTap(dockBar, it) },
                    onItemLongPress = { onItemLongPress(dockBar, it) },
                    onMove = { x, y -> onBarMove(dockBar.id, x, y) },
                    onToggleOrientation = { onToggleOrientation(dockBar.id) },
                    onDelete = { onBarDelete(dockBar) },
                    onDragMoveStart = onBarDragStart,
                    onResizeStart = onBarResizeStart,
                    onBarTap = { onBarClick(dockBar) },
                    onBarSelect = { onBarSelect(dockBar.id) },
                    onResize = { x, y, w, h -> onBarResize(dockBar.id, x, y, w, h) },
                    onLayoutDrag = onItemLayoutStart,
                    onLayoutDrop = onItemLayoutEnd,
                    onReorder = { draggedId, idx -> onItemReorder(dockBar.id, draggedId, idx) },
                    onMergeToFolder = { drag, target -> onItemMerge(dockBar.id, drag, target) },
                    reorderEnabled = reorderEnabled,
                )
            }
        }
    }
}
