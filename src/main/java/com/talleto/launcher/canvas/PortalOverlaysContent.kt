/*
 * Draws two portal overlays inside a caller-supplied BoxScope. While the pick-for id is non-null,
 * a bar pinned to the top centre asks the user to pan the canvas to a target. The bar's confirm
 * button hands the canvas, Dock, recycle bin and undo/redo state to ConfirmPortalTargetAction, and
 * its cancel button clears the pick id. Separately, while the active portal id is non-null, a
 * return label built by PortalReturnLabel animates in at the bottom centre. All state lives in
 * caller-owned MutableState holders, so reading them here recomposes this content whenever they
 * change.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.RecycleBinEntry
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** 传送门拾取条 + 目标界面浮层。 */
internal class PortalOverlaysContent(
    private val portalPickForIdState: MutableState<String?>,
    private val widgetsState: MutableState<List<WidgetData>>,
    private val viewport: MutableState<ViewportState>,
    private val context: Context,
    private val dockBarsState: MutableState<List<DockBarData>>,
    private val recycleBinState: MutableState<List<RecycleBinEntry>>,
    private val undoRedo: UndoRedoStack,
    private val canUndoState: MutableState<Boolean>,
    private val canRedoState: MutableState<Boolean>,
    private val view: View,
    private val portalActiveIdState: MutableState<String?>,
    private val portalReturnViewport: MutableState<ViewportState?>,
    private val sys: SystemOps,
    private val coroutineScope: CoroutineScope,
    private val viewportAnimJob: MutableState<Job?>,
) {
    /**
     * This is a composable operator, so callers write content(boxScope); the BoxScope is passed in
     * because the align modifiers below exist only in that scope.
     */
    @Composable
    operator fun invoke(boxScope: BoxScope): Unit {
    // ==================== 传送门：拾取与浮层 ====================
    val portalPickForId = getPortalPickForId(portalPickForIdState)
    // The pick bar exists only while a pick is in progress, that is, while the id is non-null.
    if (portalPickForId != null) {
        // firstOrNull yields null when no widget in the current list has that id, for example
        // after the source widget was deleted.
        val pick = getWidgets(widgetsState).firstOrNull { it.id == portalPickForId }
        // A folder cannot be a portal source here, and neither can a missing widget; both cases
        // fall through to the else branch.
        if (pick != null && pick.type != WidgetType.FOLDER) {
            // The pick bar needs the BoxScope receiver to anchor itself with
            // align(Alignment.TopCenter).
            with(boxScope) {
                // safeDrawingPadding runs before the 12dp top padding, so the pill always sits
                // below the status bar or cutout.
                Row(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .safeDrawingPadding()
                        .padding(top = 12.dp)
                        .background(Color(0xE6161A22), RoundedCornerShape(24.dp))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The hint says the current zoom is stored with the target. The viewport state
                    // is therefore among the values passed to the confirm action.
                    Text("拖动桌面到目标位置（当前缩放会一并记录）", color = Color.White.copy(alpha = 0.9f), fontSize = 13.sp, modifier = Modifier.padding(start = 12.dp))
                    // A new ConfirmPortalTargetAction is built on each recomposition and receives
                    // the view along with the shared lists and undo/redo flags.
                    Text(
                        "确认",
                        color = Color(0xFF34C759),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(14.dp))
                            .clickable(onClick = ConfirmPortalTargetAction(
                                viewport, context, portalPickForIdState, widgetsState,
                                dockBarsState, recycleBinState, undoRedo, canUndoState, canRedoState, view
                            ))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                    // The remember key is the holder itself, so the same cancel lambda is reused
                    // until a different holder is supplied.
                    val onPortalCancel = remember(portalPickForIdState) {
                        { setPortalPickForId(portalPickForIdState, null) }
                    }
                    // Cancel only nulls the pick id; on the next recomposition the outer null
                    // check fails and the bar disappears.
                    Text(
                        "取消",
                        color = Color(0xFF9DC1FF),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier
                            .clip(RoundedCornerShape(14.dp))
                            .clickable(onClick = onPortalCancel)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                }
            }
        } else {
            // This writes state during composition to clear a stale pick. The write triggers
            // another recomposition in which the outer check is false, so the branch cannot loop.
            setPortalPickForId(portalPickForIdState, null)
        }
    }
    // This is read independently of the pick id, so the pick bar and the return label can show at
    // the same time.
    val portalTargetId = getPortalActiveId(portalActiveIdState)
    // On enter, the fade takes 200 ms and the slide 280 ms. On exit, the fade takes 180 ms and the
    // slide 220 ms. In both directions the label is fully transparent before it finishes moving.
    AnimatedVisibility(
        visible = portalTargetId != null,
        modifier = with(boxScope) { Modifier.align(Alignment.BottomCenter) },
        enter = fadeIn(animationSpec = tween(200), initialAlpha = 0f) +
            slideInVertically(animationSpec = tween(280), initialOffsetY = PortalOverlaysEnterOffset),
        exit = fadeOut(animationSpec = tween(180), targetAlpha = 0f) +
            slideOutVertically(animationSpec = tween(220), targetOffsetY = PortalOverlaysExitOffset),
    ) {
        // The return label: a tap flies back to where the portal jump started.
        with(PortalReturnLabel(widgetsState, portalActiveIdState, viewport, portalReturnViewport, sys, coroutineScope, viewportAnimJob)) { Content() }
    }
}

}

// The return label slides in from its own height below the bottom edge and out the same way.
private val PortalOverlaysEnterOffset: (Int) -> Int = { it }
private val PortalOverlaysExitOffset: (Int) -> Int = { it }

/**
 * These accessors read or write .value directly; a read made during composition subscribes the
 * caller to later changes.
 */
private fun getPortalPickForId(state: MutableState<String?>): String? = state.value
private fun setPortalPickForId(state: MutableState<String?>, value: String?) { state.value = value }
private fun getPortalActiveId(state: MutableState<String?>): String? = state.value
private fun getWidgets(state: MutableState<List<WidgetData>>): List<WidgetData> = state.value
