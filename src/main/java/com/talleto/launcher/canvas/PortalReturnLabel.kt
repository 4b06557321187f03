/*
 * Shows a dark rounded button near the bottom edge that names the widget open in portal mode, and
 * on tap passes the shared viewport, return viewport, active portal id, system ops, scope and
 * animation job to ClosePortalAction. The class owns none of this state; Content reads widgets and
 * portalActiveId on every recomposition, so the label follows both.
 */
package com.talleto.launcher.canvas

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talleto.launcher.data.WidgetData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// ═══════════════════════════════════════════════════════════════════════
// ── 门户页：返回来源位置按钮浮层 ──────────────────────────────────────────
// ═══════════════════════════════════════════════════════════════════════

internal class PortalReturnLabel(
    private val widgets: MutableState<List<WidgetData>>,
    private val portalActiveId: MutableState<String?>,
    private val viewport: MutableState<ViewportState>,
    private val portalReturnViewport: MutableState<ViewportState?>,
    private val sys: SystemOps,
    private val scope: CoroutineScope,
    private val viewportAnimJob: MutableState<Job?>
) {
    /**
     * Being an extension on AnimatedVisibilityScope, Content can only be called inside an
     * AnimatedVisibility content block.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        val portalWidget = widgets.value.find { it.id == portalActiveId.value }
        // No active id, no matching widget or a null label all fall back to 组件; a match labelled
        // 天气 shows ↩ 返回「天气」来源位置.
        val portalLabel = portalWidget?.label ?: "组件"
        // Insets and bottom padding precede background, so the pill sits 36dp above the navigation
        // bar; clickable precedes the inner padding, so taps anywhere on the pill count.
        Box(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(bottom = 36.dp)
                .background(Color(0xE6161A22), RoundedCornerShape(24.dp))
                .clickable(
                    onClick = ClosePortalAction(viewport,portalReturnViewport,portalActiveId,sys,scope,viewportAnimJob)
                )
                .padding(horizontal = 20.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text("↩ 返回「$portalLabel」来源位置",
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
}
