/*
 * Shows a long-press menu for one drawer app as a full-screen overlay: a dimmed backdrop that
 * closes on tap or back, and a card placed next to the anchor rectangle. rememberDrawerShortcuts
 * loads the app's shortcuts off the main thread and returns a state object. The overlay reads that
 * state to choose between a row of shortcut chips and a hint row. One Animatable drives both the
 * backdrop dimming and the card's fade and scale. The card's measured height feeds back into its
 * own placement so it can flip above the anchor, and every menu action calls onClose after its
 * work.
 */
package com.talleto.launcher.canvas

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.AppShortcutProvider
import com.talleto.launcher.data.displayLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Returns a default-constructed state that is replaced once the background query finishes. With
 * host permission it uses the app's shortcuts and their icons; without it, it falls back to
 * manifest shortcuts. Only when those are also empty does it set showHostHint, so the menu can
 * offer a route to the default-home settings.
 */
@Composable
private fun rememberDrawerShortcuts(pkg: String): DrawerShortcutsState {
    val context = LocalContext.current
    // Keyed on pkg so a different app gets a fresh state instead of showing the previous app's
    // shortcuts while the new query runs.
    var state by remember(pkg) { mutableStateOf(DrawerShortcutsState()) }

    // Restarts whenever pkg changes, and the previous query is cancelled with its coroutine, so a
    // stale result cannot overwrite the new one.
    LaunchedEffect(pkg) {
        state = withContext(Dispatchers.IO) {
            if (AppShortcutProvider.hasHostPermission(context)) {
                val shortcuts = AppShortcutProvider.query(context, pkg)
                // Icons are loaded up front, one per shortcut id, on the IO dispatcher, so no icon
                // loading happens while the chips compose.
                val icons = shortcuts.associate { it.id to AppShortcutProvider.loadIcon(context, it) }
                DrawerShortcutsState(
                    entries = shortcuts.map { shortcut ->
                        DrawerShortcutEntry(
                            key = shortcut.id,
                            label = shortcut.displayLabel(),
                            icon = icons[shortcut.id],
                            launch = { ctx -> AppShortcutProvider.start(ctx, pkg, shortcut.id) },
                        )
                    },
                )
            } else {
                val manifest = AppShortcutProvider.queryManifestShortcuts(context, pkg)
                if (manifest.isNotEmpty()) {
                    DrawerShortcutsState(
                        entries = manifest.map { shortcut ->
                            DrawerShortcutEntry(
                                key = shortcut.id,
                                label = shortcut.label,
                                icon = shortcut.icon,
                                launch = { ctx -> shortcut.start(ctx) },
                            )
                        },
                    )
                } else {
                    DrawerShortcutsState(showHostHint = true)
                }
            }
        }
    }

    return state
}

/**
 * Draws the menu for one app, with anchor being the long-pressed item's bounds in this overlay's
 * pixel space. The backdrop, back press and every action call onClose, so the caller decides how
 * the overlay goes away.
 */
@Composable
fun DrawerAppMenuOverlay(
    app: AppInfo,
    anchor: Rect,
    onClose: () -> Unit,
    onAddToDesktop: (AppInfo) -> Unit,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val pkg = app.packageName
    val shortcutState = rememberDrawerShortcuts(pkg)
    // Runs from 0 to 1 once over 220 ms when the overlay enters; the backdrop maps it to alpha 0
    // to 0.45, and the card uses it for its fade and scale.
    val pop = remember { Animatable(0f) }
    LaunchedEffect(Unit) { pop.animateTo(1f, tween(220, easing = FastOutSlowInEasing)) }
    BackHandler(onBack = onClose)

    // The scrim is drawn in drawBehind, so reading pop.value only invalidates drawing; any tap
    // that reaches this layer closes the menu.
    androidx.compose.foundation.layout.Box(
        Modifier
            .fillMaxSize()
            .drawBehind { drawRect(Color.Black.copy(alpha = 0.45f * pop.value)) }
            .pointerInput(Unit) { detectTapGestures(onTap = { onClose() }) },
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val screenW = with(density) { maxWidth.toPx() }
            val screenH = with(density) { maxHeight.toPx() }
            val menuWidth = 272.dp
            // Stays zero until the card is first measured, and while it is zero the placement
            // never flips, so the first frame always sits below the anchor.
            var menuHeightPx by remember { mutableStateOf(0f) }
            // Place below the anchor; flip above it when the card would overflow the bottom edge.
            val menuOffset = remember<Density.() -> IntOffset>(menuWidth, anchor, screenW, screenH, menuHeightPx) {
                {
                    // At density 1 the card is 272 px wide, so an anchor centred at x=100 gives
                    // 100-136=-36, clamped up to the 16 px margin. On a screen narrower than the
                    // card plus both margins, the upper bound is raised to the margin so coerceIn
                    // still gets a valid range.
                    val marginPx = 16.dp.toPx()
                    val gapPx = 14.dp.toPx()
                    val mw = menuWidth.toPx()
                    val x = (anchor.center.x - mw / 2f)
                        .coerceIn(marginPx, (screenW - mw - marginPx).coerceAtLeast(marginPx))
                    var y = anchor.bottom + gapPx
                    // Example: anchor bottom 1800 plus a 14 px gap gives y=1814. A 400 px card on
                    // a 2000 px screen would end at 2214, past 1984, so with anchor top 1700 the
                    // card moves up to 1700-400-14=1286. If that would go above the margin, it is
                    // pinned at 16 px.
                    if (menuHeightPx > 0f && y + menuHeightPx > screenH - marginPx) {
                        y = (anchor.top - menuHeightPx - gapPx).coerceAtLeast(marginPx)
                    }
                    IntOffset(x.roundToInt(), y.roundToInt())
                }
            }

            // The recorded height is a remember key of menuOffset, so a size change rebuilds the
            // placement lambda. The empty tap detector keeps taps on the card from reaching the
            // backdrop's close handler.
            Column(
                modifier = Modifier
                    .width(menuWidth)
                    .offset(menuOffset)
                    .graphicsLayer {
                        val t = pop.value
                        // At t=0 the card is drawn at 40% opacity and 92% size, reaching full
                        // opacity and size at t=1; coerceIn keeps alpha within 0..1.
                        alpha = (0.4f + 0.6f * t).coerceIn(0f, 1f)
                        scaleX = 0.92f + 0.08f * t
                        scaleY = 0.92f + 0.08f * t
                    }
                    .shadow(18.dp, RoundedCornerShape(20.dp))
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xF7FCFDFF))
                    .border(0.5.dp, Color.Black.copy(alpha = 0.06f), RoundedCornerShape(20.dp))
                    .onSizeChanged { menuHeightPx = it.height.toFloat() }
                    .pointerInput(Unit) { detectTapGestures(onTap = { }) },
            ) {
                Text(
                    text = app.label,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 13.dp),
                    color = Color(0xFF17191C),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Chips appear only when the query produced entries, and the hint row below
                // appears only in the case with no permission and no manifest shortcuts.
                if (shortcutState.entries.isNotEmpty()) {
                    MenuDivider()
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        items(shortcutState.entries, key = { it.key }) { entry ->
                            ShortcutChip(entry.label, entry.icon) {
                                // launch reports whether the shortcut started. A failure shows a
                                // short toast, and the menu closes either way.
                                val ok = entry.launch(context)
                                if (!ok) {
                                    Toast.makeText(context, "无法打开快捷方式", Toast.LENGTH_SHORT).show()
                                }
                                onClose()
                            }
                        }
                    }
                }
                if (shortcutState.showHostHint) {
                    MenuDivider()
                    MenuHintRow(
                        title = "应用快捷方式不可用",
                        subtitle = "将无疆桌面设为默认桌面后，可长按直达\"扫一扫\"等功能",
                    ) {
                        // Sends the user toward choosing the default home app, then closes the
                        // menu.
                        openDefaultHomeSettings(context)
                        onClose()
                    }
                }
                MenuDivider()
                MenuActionRow("添加到桌面") {
                    onAddToDesktop(app)
                    onClose()
                }
                MenuDivider()
                // Both system actions pass the package name to their helpers and close the menu
                // right away, without waiting for any result.
                MenuActionRow("应用信息") { openAppDetails(context, pkg); onClose() }
                MenuActionRow("卸载") { openUninstall(context, pkg); onClose() }
            }
        }
    }
}
