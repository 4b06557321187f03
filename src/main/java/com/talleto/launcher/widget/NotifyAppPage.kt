/*
 * Shows a searchable list of installed apps and lets the user pick one to link to the given
 * widget, or clear the link. The app list loads once on the IO dispatcher, then the icons load in
 * a second pass, so names appear before the pictures. Filtering recomputes from the loaded list
 * and the query text. Each choice goes through onUpdate, and NotifyAppPackageClick and
 * NotifyAppClearChip also receive onBack.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.ChipRow
import com.talleto.launcher.ui.SettingsGroup
import com.talleto.launcher.ui.settingsRowPadding
import com.talleto.launcher.ui.sheetDimFade
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * 关联本地应用页面：列出本机已安装应用（带图标，可搜索）。
 * 点中即返回；「不关联」恢复静态内容。
 */
@Composable
fun NotifyAppPage(
    widget: WidgetData,
    onUpdate: (WidgetData) -> Unit,
    onBack: () -> Unit,
) {
    // Read once during composition, because the loaders below run inside a coroutine where
    // composition locals cannot be read.
    val ctx = LocalContext.current
    // Stays empty until loading finishes, so the filter below yields nothing before then.
    var apps by remember { mutableStateOf<List<AppInfo>>(emptyList()) }
    // Separates still loading from loaded with no matches; an empty apps list alone cannot tell
    // these apart.
    var loaded by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Keyed by package name; rows whose package has no entry simply show the empty icon frame.
    var icons by remember { mutableStateOf<Map<String, ImageBitmap>>(emptyMap()) }

    // A Unit key runs this only when the page enters composition, not on each recomposition or
    // keystroke.
    LaunchedEffect(Unit) {
        // Loading happens off the main thread, and the result is handed back to the composition
        // thread before state is written.
        val list = withContext(Dispatchers.IO) { loadNotifyAppList(ctx) }
        apps = list
        // Set after apps, so the list is already in place when the loading text goes away.
        loaded = true
        // 图标在列表显示后再后台加载
        icons = withContext(Dispatchers.IO) { loadNotifyAppIcons(list, ctx) }
    }

    // 搜索：按名称或拼音匹配
    val shown = remember(apps, query) {
        // A blank query, such as spaces only, shows every app without filtering.
        if (query.isBlank()) apps
        else {
            // Example: the query " QQ " becomes "qq" and matches the label "QQ" after it is
            // lowercased too. The pinyin field is compared as stored, without lowercasing it here.
            val q = query.trim().lowercase(Locale.ROOT)
            apps.filter { app ->
                app.label.lowercase(Locale.ROOT).contains(q) ||
                    app.pinyin.contains(q)
            }
        }
    }

    SettingsGroup(
        title = "关联本地应用",
        description = "点选应用后，该应用来新通知时组件文字自动变为通知文本，点击直达该消息（打开即视为已读）。选中即返回；「不关联」恢复静态内容。",
    ) {
        // The clear chip sits above the search bar, so it stays reachable whatever the query is.
        ChipRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Clearing writes null, which shows this chip as selected.
            NotifyAppClearChip(widget, onUpdate, onBack)
        }

        Row(
            modifier = Modifier
                .sheetDimFade()
                .fillMaxWidth()
                .padding(horizontal = settingsRowPadding, vertical = 6.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFF22272F))
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                // The hint checks isEmpty rather than isBlank, so a typed space hides the hint
                // while every app still shows.
                if (query.isEmpty()) {
                    Text("搜索应用（支持拼音）", color = Color.White.copy(alpha = 0.4f), fontSize = 13.sp)
                }
                // Every edit updates query, and that recomputes shown through its remember keys.
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
                    singleLine = true,
                    cursorBrush = SolidColor(Color(0xFF9DC1FF)),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // The loading check comes first, so the empty list before loading never shows the no-match
        // text.
        if (!loaded) {
            Text("正在读取应用列表…", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp,
                modifier = Modifier.sheetDimFade().padding(horizontal = settingsRowPadding, vertical = 24.dp))
        } else if (shown.isEmpty()) {
            Text("未找到匹配的应用", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp,
                modifier = Modifier.sheetDimFade().padding(horizontal = settingsRowPadding, vertical = 24.dp))
        } else {
            // A plain Column composes every matching row at once; nothing is lazily recycled.
            Column {
                shown.forEach { app ->
                    val choose = remember(onUpdate, app, widget, onBack) { NotifyAppPackageClick(onUpdate, app, widget, onBack) }
                    Row(
                        modifier = Modifier
                            .sheetDimFade()
                            .fillMaxWidth()
                            .clickable(onClick = choose)
                            .padding(horizontal = settingsRowPadding, vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // 固定尺寸图标框：即使异步还没加载出来，也占位不挤掉名称
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .clip(RoundedCornerShape(9.dp))
                                .background(Color.White.copy(alpha = 0.10f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Until the icon pass finishes, or when an app has no icon, the frame
                            // stays blank but keeps its size.
                            icons[app.packageName]?.let {
                                Image(it, contentDescription = null,
                                    modifier = Modifier.size(26.dp), contentScale = ContentScale.Fit)
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        // The weight lets the label take the leftover width and cut off with an
                        // ellipsis, so the current tag stays visible.
                        Text(
                            app.label,
                            color = Color.White,
                            fontSize = 14.sp,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Marks the app whose package matches the widget's stored notifyPkg; at
                        // most one row matches unless package names repeat.
                        if (app.packageName == widget.notifyPkg) {
                            Text("当前", color = Color(0xFF9DC1FF), fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}
