/*
 * Shows a modal picker for adding an app, offering the app itself plus any shortcuts it publishes.
 * One effect, keyed on the package name, loads the main icon and shortcut options off the main
 * thread into two remembered state holders. Rendering waits until the option list is non-null.
 * Every choice, including the automatic one, goes out through onPick as an AppAddOption, and back
 * presses or taps outside the card go to onCancel.
 */
package com.talleto.launcher.canvas

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.AppListProvider
import com.talleto.launcher.data.AppShortcutProvider
import com.talleto.launcher.data.displayLabel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 添加应用时的二级选择器：列出主程序 + 该应用的快捷方式。
 *
 * - 选项为空（无权读快捷方式、或该应用无任何快捷方式）→ 直接回调添加主程序，不渲染面板。
 * - 主程序行永远在；该应用有快捷方式时追加行。
 * - 主程序选项的 shortcutId 为 null，快捷方式选项为其 id。
 */
@Composable
fun AppAddChooserOverlay(
    app: AppInfo,
    onPick: (AppAddOption) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // Both holders are keyed on the package name, so switching to another app resets them to null
    // and the panel hides until the new load finishes.
    val mainIcon = remember(app.packageName) { mutableStateOf<ImageBitmap?>(null) }
    val options = remember(app.packageName) { mutableStateOf<List<AppAddOption>?>(null) }

    LaunchedEffect(app.packageName) {
        // The permission is checked before the IO block; without it the shortcut list stays empty,
        // which leads to the automatic main-app pick below.
        val hasHostPerm = AppShortcutProvider.hasHostPermission(context)
        // Icon decoding and shortcut queries run on the IO dispatcher and return together as a
        // pair, so both state writes happen at the same time.
        val (mainIco, opts) = withContext(Dispatchers.IO) {
            val main = AppListProvider.getIcon(context, app.packageName)
            val shortcuts = if (hasHostPerm) AppShortcutProvider.query(context, app.packageName) else emptyList()
            // Each shortcut becomes one option carrying its own label, loaded icon and id, in the
            // order the query returned them.
            val list = shortcuts.map {
                AppAddOption(
                    label = it.displayLabel(),
                    icon = AppShortcutProvider.loadIcon(context, it),
                    shortcutId = it.id,
                )
            }
            main to list
        }
        // These writes run after withContext has returned to the effect's own dispatcher, not on
        // the IO thread.
        mainIcon.value = mainIco
        options.value = opts
        // 没有快捷方式可选就跳过菜单直接添加主程序
        if (opts.isEmpty()) {
            onPick(AppAddOption(label = app.label, icon = mainIco, shortcutId = null))
        }
    }

    // While loading, the function returns before registering BackHandler, so a back press during
    // loading is not handled here.
    val opts = options.value ?: return // 加载中不渲染

    BackHandler { onCancel() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .pointerInput(Unit) { detectTapGestures { onCancel() } },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .width(296.dp)
                .shadow(18.dp, RoundedCornerShape(20.dp))
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xF7FCFDFF))
                .border(0.5.dp, Color.Black.copy(alpha = 0.06f), RoundedCornerShape(20.dp))
                .pointerInput(Unit) { detectTapGestures {} }, // 点面板内不触发外层取消
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "添加「${app.label}」",
                color = Color(0xFF17191C),
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp),
            )
            Text(
                "选择要添加的内容，快捷方式可像应用一样放到桌面",
                color = Color(0xFF878E98),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 6.dp),
            )
            // The option list is capped at 380dp high and scrolls past that, so apps with many
            // shortcuts keep the card on screen.
            Column(
                modifier = Modifier
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start,
            ) {
                AppAddRow(
                    label = "${app.label}（主程序）",
                    icon = mainIcon.value,
                    onClick = { onPick(AppAddOption(label = app.label, icon = mainIcon.value, shortcutId = null)) },
                )
                for (opt in opts) {
                    // Shortcut options are passed to onPick exactly as loaded, so their shortcutId
                    // is kept.
                    AppAddRow(label = opt.label, icon = opt.icon, onClick = { onPick(opt) })
                }
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}

/**
 * Draws one tappable picker row with an icon tile and a single-line label, and forwards any tap on
 * the full row width to onClick.
 */
@Composable
private fun AppAddRow(
    label: String,
    icon: androidx.compose.ui.graphics.ImageBitmap?,
    onClick: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 11.dp),
    ) {
        // The 38dp tile is drawn even when the icon is null, so rows stay aligned and show an
        // empty grey square instead.
        Box(Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFF0F2F5)),
            contentAlignment = Alignment.Center) {
            if (icon != null) {
                Image(bitmap = icon, contentDescription = null, modifier = Modifier.size(30.dp), contentScale = ContentScale.Fit)
            }
        }
        Spacer(Modifier.width(12.dp))
        Text(
            label,
            color = Color(0xFF1B1E23),
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
