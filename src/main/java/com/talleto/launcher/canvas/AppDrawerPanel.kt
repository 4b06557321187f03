/*
 * Draws full-screen panels that fade in and slide up as a progress value goes from 0 to 1. The app
 * drawer puts its grouped app grid into the shared rising frame and keeps the long-press menu
 * target in local state. The overlay slot draws that menu above the list, and closing the menu
 * clears the target.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.AppInfo

/**
 * 应用抽屉：全屏面板随 [progress] 从下方升起；A–Z 分区列表（最近使用在最前）加字母条，
 * 点按启动，长按弹出应用菜单。progress 为 0 时什么也不放。
 */
@Composable
internal fun AppDrawerContainer(
    progress: () -> Float,
    apps: List<AppInfo>,
    recent: List<AppInfo>,
    onClose: () -> Unit,
    onLaunch: (AppInfo) -> Unit,
    onAddToDesktop: (AppInfo) -> Unit,
) {
    // progress is read here during composition, so the drawer enters or leaves composition as
    // progress crosses zero; menuFor is lost each time it leaves.
    if (progress() <= 0f) return
    var menuFor by remember { mutableStateOf<Pair<AppInfo, Rect>?>(null) }
    // Regrouped only when a different apps list instance arrives.
    val grouped = remember(apps) { groupDrawerByInitial(apps) }
    RisingPanel(
        "应用", progress, onClose, `ComposableSingletons$AppDrawerPanelKt`.lambda_1,
        overlay = {
            menuFor?.let { (app, anchor) ->
                DrawerAppMenuOverlay(app, anchor, onClose = { menuFor = null }, onAddToDesktop = onAddToDesktop)
            }
        },
    ) {
        DrawerGridArea(
            grouped = grouped,
            showEmptyHint = apps.isEmpty(),
            emptyText = "没有可显示的应用",
            recent = recent,
            showRecent = recent.isNotEmpty(),
            onPickApp = onLaunch,
            onLongPressApp = { app, anchor -> menuFor = app to anchor },
            modifier = Modifier.weight(1f).fillMaxWidth(),
        )
    }
}

/**
 * The full-screen frame of the drawer and of the contacts panel: it rises from below with
 * [progress], [title] and the close button over [content], and [overlay] above them.
 */
@Composable
internal fun RisingPanel(
    title: String,
    progress: () -> Float,
    onClose: () -> Unit,
    closeIcon: @Composable () -> Unit,
    overlay: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                // Read inside graphicsLayer, so frame-by-frame progress changes update only the
                // layer, without recomposing the content.
                val t = progress()
                alpha = t
                // At t = 0.5 on a 2000 px tall panel the offset is 2000 × 0.08 × 0.5 = 80 px; at t
                // = 1 it is 0.
                translationY = size.height * 0.08f * (1f - t)
            }
            .background(Color(0xF2101318))
            // Taps on the panel stay in it instead of reaching the canvas below.
            .pointerInput(Unit) { detectTapGestures { } },
    ) {
        Column(Modifier.fillMaxSize().padding(top = 28.dp)) {
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = onClose, content = closeIcon)
            }
            content()
        }
        // Drawn last in the Box, so the overlay lies above the title row and content.
        overlay?.invoke()
    }
}
