/*
 * Renders, while edit mode is on, a scrollable list of batch align operations pinned to the bottom
 * of the canvas, built from the shared Compose states passed into the constructor. Each
 * composition first works out the target ids, then whether those targets share one parent shape
 * and whether that shape's automatic packing can be cancelled. Each BatchAlignOp entry then
 * becomes either an enabled row or a dimmed row whose suffix gives the unmet requirement. A click
 * hands the operation, the targets and every shared state to AlignMenuPanelAction, or to
 * AlignMenuResetWidgetAction for the single cancel row.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.PlacementPayload
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData

/**
 * 对齐菜单：编辑模式下在画布底部弹出的批量对齐操作列表。
 */
internal class AlignMenuPanel(
    private val selectedId: MutableState<String?>,
    private val selectedChildId: MutableState<String?>,
    private val batchSelectedIds: MutableState<Set<String>>,
    private val alignMenuOpen: MutableState<Boolean>,
    private val editMode: MutableState<Boolean>,
    private val widgets: MutableState<List<WidgetData>>,
    private val dockBars: MutableState<List<DockBarData>>,
    private val recycleBin: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndo: MutableState<Boolean>,
    private val canRedo: MutableState<Boolean>,
    private val guides: MutableState<List<AlignGuide>>,
    private val eventEditTrigger: MutableState<String?>,
    private val propertyOpen: MutableState<Boolean>,
    private val exitingWidgets: MutableState<List<WidgetData>>,
    private val widgetPinchDir: MutableState<Int>,
    private val widgetPinchBaseW: MutableState<Float>,
    private val widgetPinchBaseH: MutableState<Float>,
    private val enteringId: MutableState<String?>,
    private val dropTargetId: MutableState<String?>,
    private val openFolderId: MutableState<String?>,
    private val selectedBarId: MutableState<String?>,
    private val selectedDockItem: MutableState<String?>,
    private val placement: MutableState<PlacementPayload?>,
    private val context: Context,
    private val view: View,
    private val density: Density,
    private val viewport: MutableState<ViewportState>,
) {
    /**
     * Must be called from inside a Box, because the BoxScope is needed to anchor the panel at the
     * bottom centre.
     */
    @Composable
    operator fun invoke(scope: BoxScope) {
        // Snapshots the three selection states so they can serve as effect keys; reading them here
        // also makes this composable recompose when they change.
        val multiSelectedForAlign = selectedId.value; val alignSelectedChild = selectedChildId.value; val alignBatchIds = batchSelectedIds.value

        // The effect is cancelled and relaunched whenever any of the three selection values
        // changes, and each launch runs AlignMenuCloser with the effect's CoroutineScope.
        LaunchedEffect(multiSelectedForAlign, alignSelectedChild, alignBatchIds) {
            AlignMenuCloser(selectedId, selectedChildId, batchSelectedIds, alignMenuOpen)(this)
        }

        // Both flags must be true, so turning off edit mode hides the panel even while
        // alignMenuOpen stays true.
        if (alignMenuOpen.value && editMode.value) {
            // 批量对齐目标：batch set → 主 id → 子 cell id
            val targetIds = when {
                batchSelectedIds.value.isNotEmpty() -> batchSelectedIds.value
                selectedId.value != null -> setOf(selectedId.value!!)
                selectedChildId.value != null -> setOf(selectedChildId.value!!)
                else -> emptySet<String>()
            }
            val targetCount = targetIds.size
            // Only ids present in widgets count, so a target that is only a child cell id leaves
            // this false and disables the Z-order rows.
            val hasCanvasComp = widgets.value.any { targetIds.contains(it.id) }
            // Keeps only targets that sit inside a parent shape; other targets are ignored by the
            // pack checks.
            val alignPackTargets = widgets.value.filter { targetIds.contains(it.id) && it.parentShapeId != null }
            // Needs at least two such targets with an identical parentShapeId: a and b in shape S
            // plus c in shape T gives false.
            val packShapeSingle = alignPackTargets.size >= 2 &&
                alignPackTargets.all { it.parentShapeId == alignPackTargets.first().parentShapeId }
            // 所有 alignPackTargets 的 parentShapeId 必需一致
            val packShapeId = alignPackTargets.firstOrNull()?.parentShapeId
            // packShapeSingle already implies a non-null packShapeId, because the filter excludes
            // null parents; the explicit check keeps that visible.
            val canAlignPackMembers = packShapeSingle && packShapeId != null
            // 选中项中有组员 ∉ 该散组成员 → 不提供「取消自动对齐」；全员仍在散组内 → 可用。
            val packShapeEntry = widgets.value.find { it.id == packShapeId }
            // The shape must also have a non-null packDir, so a shape with members but no pack
            // direction still shows the normal pack rows.
            val canCancelPack = canAlignPackMembers &&
                packShapeEntry != null &&
                packShapeEntry.packDir != null &&
                alignPackTargets.all { it.id in packShapeEntry.packMembers }

            // The column scrolls vertically, so a long operation list stays reachable on short
            // screens above the navigation bar.
            Column(
                modifier = with(scope) { Modifier.align(Alignment.BottomCenter) }
                    .navigationBarsPadding()
                    .padding(bottom = 48.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color(0xE6000000))
                    .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(16.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Reset on every composition of the column; it ensures that several pack entries
                // collapse into one cancel row.
                var cancelPackMenuRendered = false
                // Rows appear in the enum's declaration order.
                BatchAlignOp.entries.forEach { op ->
                    // 自动对齐组内：所有 pack 操作只渲染一行「取消自动对齐」
                    if (op.isPack && canCancelPack) {
                        if (!cancelPackMenuRendered) {
                            cancelPackMenuRendered = true
                            Text(
                                text = "取消自动对齐",
                                modifier = Modifier
                                    .clickable {
                                        // packShapeId is non-null here because canCancelPack
                                        // requires canAlignPackMembers.
                                        AlignMenuResetWidgetAction(widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo, packShapeId!!, alignMenuOpen)()
                                    }
                                    .padding(horizontal = 28.dp, vertical = 11.dp),
                                color = Color(0xFFFFAB40),
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                        // Acts like continue: later pack entries are skipped, and the normal pack
                        // row is never drawn.
                        return@forEach
                    }
                    // For example, with two targets, alignment rows are enabled but distribute
                    // rows are not; with one canvas widget, only the Z-order rows are enabled.
                    val enabled = when {
                        op == BatchAlignOp.DIST_H || op == BatchAlignOp.DIST_V -> targetCount >= 3   // 三项起
                        op.isPack -> packShapeSingle
                        op == BatchAlignOp.Z_TOP || op == BatchAlignOp.Z_BOTTOM ||
                            op == BatchAlignOp.Z_UP || op == BatchAlignOp.Z_DOWN -> hasCanvasComp
                        else -> targetCount >= 2
                    }
                    // The branches test the same conditions in the same order as enabled, so the
                    // suffix names the rule that actually failed.
                    val suffix = when {
                        enabled -> ""
                        (op == BatchAlignOp.DIST_H || op == BatchAlignOp.DIST_V) -> "（需≥3项）"
                        op.isPack -> "（需同一形状内组件≥2）"
                        op == BatchAlignOp.Z_TOP || op == BatchAlignOp.Z_BOTTOM ||
                            op == BatchAlignOp.Z_UP || op == BatchAlignOp.Z_DOWN -> "（需画布组件）"
                        else -> "（需≥2项）"
                    }
                    // Disabled rows stay visible at 35% alpha, and clicks on them are ignored.
                    Text(
                        text = op.label + suffix,
                        modifier = Modifier
                            .clickable(enabled = enabled) {
                                // A new action is built on each click and captures the targetIds
                                // from the composition that drew this row.
                                AlignMenuPanelAction(op, targetIds,
                                    widgets, dockBars, recycleBin, undoRedo, canUndo, canRedo,
                                    guides, batchSelectedIds, selectedId, selectedChildId,
                                    eventEditTrigger, propertyOpen,
                                    exitingWidgets, widgetPinchDir, widgetPinchBaseW, widgetPinchBaseH,
                                    enteringId, dropTargetId, openFolderId,
                                    editMode, selectedBarId, selectedDockItem,
                                    placement, context, view, density, viewport, alignMenuOpen)()
                            }
                            .padding(horizontal = 28.dp, vertical = 11.dp),
                        color = if (enabled) Color.White else Color.White.copy(alpha = 0.35f),
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
