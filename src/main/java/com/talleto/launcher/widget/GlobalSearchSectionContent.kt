/*
 * Renders the settings section for a global-search widget: search-engine chips, a browser picker
 * with a preview of the current choice, and an editable list of URL shortcuts. Every edit is sent
 * out as a copied WidgetData through onUpdate, and this class keeps no widget state of its own, so
 * the screen only changes once the caller recomposes it with the new widget. The browser list and
 * its loaded flag are MutableStates owned by the caller. This section only reads them, to tell
 * not-loaded, empty and populated apart. Dialog visibility, icon caches and the two input fields
 * are remembered locally across recompositions.
 */
package com.talleto.launcher.widget

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.BrowserListProvider
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.ChipRow
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.settingsRowPadding
import com.talleto.launcher.ui.sheetDimFade

/**
 * Holds only the constructor inputs. Content is an extension on ColumnScope, so it has to be
 * called from inside a Column's content lambda, and its children stack vertically in that column.
 */
internal class GlobalSearchSectionContent(
    private val widget: WidgetData,
    private val onUpdate: (WidgetData) -> Unit,
    private val browsers: MutableState<List<BrowserListProvider.BrowserInfo>>,
    private val sheetContext: Context,
    private val browsersLoaded: MutableState<Boolean>,
) {
    /**
     * Builds the section top to bottom. The reads of browsers.value and browsersLoaded.value make
     * it recompose when the caller finishes loading the browser list.
     */
    @Composable
    fun ColumnScope.Content() {
        FieldLabel("搜索引擎")
            ChipRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SearchEngineChips(widget, onUpdate)
            }
            SettingsDivider()
            FieldLabel("打开网页用的浏览器")
            // 三态：未加载 / 空 / 实体。
            // 已选但 browsers 里没有该包名 = 卸载了 → 标未安装。
            val expandedState = remember { mutableStateOf(false) }
            // The state object itself, not just its value, is handed to BrowserChipRow, so writes
            // made there and writes made here flip the same dialog flag.
            var expanded by expandedState
            // This is null when no package is chosen and also when the chosen package has no entry
            // in the list. That includes the case where the list has not been filled yet.
            val selectedBrowser = browsers.value.firstOrNull { it.packageName == widget.browserPkg }
            ChipRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // 系统默认 clears the choice; 选择浏览器 opens the picker below.
                BrowserChipRow(widget, onUpdate, expandedState)
            }
            // 当前选中一行：真实 icon + label + pkg（让用户一眼看出当前装的哪个）
            if (widget.browserPkg != null) {
                val pkg = widget.browserPkg
                // Keyed on the package, so switching browsers resets the icon to null. The letter
                // fallback then shows until the new bitmap arrives.
                val iconState = remember(pkg) { mutableStateOf<ImageBitmap?>(null) }
                // Restarts whenever the chosen package changes. If loadIconBitmap returns null,
                // the fallback letter stays.
                LaunchedEffect(widget.browserPkg) {
                    val pm = sheetContext.packageManager
                    iconState.value = BrowserListProvider.loadIconBitmap(pm, widget.browserPkg)
                }
                Row(
                    Modifier.sheetDimFade().fillMaxWidth().padding(horizontal = settingsRowPadding, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(30.dp).clip(RoundedCornerShape(8.dp)).background(Color.White.copy(alpha = 0.10f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        val bm = iconState.value
                        if (bm != null) {
                            Image(bitmap = bm, contentDescription = null, modifier = Modifier.size(22.dp), contentScale = androidx.compose.ui.layout.ContentScale.Fit)
                        } else {
                            // Uses the first character of the label, upper-cased, so a label
                            // "chrome" gives "C". A missing browser entry or an empty label gives
                            // "?".
                            val ch = (selectedBrowser?.label ?: "?").firstOrNull()?.uppercase() ?: "?"
                            Text(ch, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        // When the chosen package is not in the list, the raw package name stands
                        // in for the label.
                        Text(selectedBrowser?.label ?: widget.browserPkg.orEmpty(), color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(widget.browserPkg.orEmpty(), color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // The warning waits for loading to finish, so a list that is still loading does
                // not make an installed browser look missing.
                if (browsersLoaded.value && selectedBrowser == null) {
                    Text("该浏览器当前未检测到（可能已卸载），网页将暂用系统默认打开", modifier = Modifier.sheetDimFade().padding(horizontal = settingsRowPadding, vertical = 4.dp), color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp)
                }
            }
            // 浏览器列表弹窗用的图标缓存，弹窗打开时按包名加载
            val iconCache = remember { mutableStateOf<Map<String, ImageBitmap>>(emptyMap()) }
            // Keyed on both the dialog flag and the list. It returns early while the dialog is
            // closed, so icons are only loaded while the picker is open. Each run rebuilds the
            // whole map and replaces the cache. Browsers whose icon fails to load are left out of
            // the map, so their rows show a letter instead.
            LaunchedEffect(expanded, browsers.value) {
                if (!expanded) return@LaunchedEffect
                val pm = sheetContext.packageManager
                val map = browsers.value.mapNotNull { b ->
                    BrowserListProvider.loadIconBitmap(pm, b.packageName)?.let { b.packageName to it }
                }.toMap()
                iconCache.value = map
            }
            if (expanded) {
                // Remembered on the flag so the dismiss lambda stays stable while the dialog is
                // open. Tapping outside and the close button both just clear the flag.
                val onDismissReq = remember(expanded) { { expanded = false } }
                AlertDialog(
                    onDismissRequest = onDismissReq,
                    confirmButton = { TextButton(onClick = { expanded = false }) { Text("关闭", color = Color.White) } },
                    title = { Text("选择浏览器（仅显示支持打开网页的 app）", color = Color.White, fontSize = 14.sp) },
                    text = {
                        if (!browsersLoaded.value) {
                            // Shown while the caller has not marked the list as loaded, which
                            // keeps an empty list from being reported as "no browsers" too early.
                            Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(strokeWidth = 2.dp)
                            }
                        } else if (browsers.value.isEmpty()) {
                            // Reached only once loading has finished and the list really is empty.
                            Text(
                                "未检测到支持打开网页的浏览器 app（也可能是设备管控隐藏，cmn 首选 miui 增强型浏览器那种场景）",
                                color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp,
                            )
                        } else {
                            // 普通 Column 全量列出
                            Column {
                                // Lists every browser in a plain Column with no lazy loading, one
                                // menu item per entry.
                                browsers.value.forEach { b ->
                                    val onPickBr = remember(widget, onUpdate, b.packageName) {
                                        {
                                            // Saves the picked package into a copy of the widget
                                            // and closes the dialog. The lambda is re-remembered
                                            // when the widget changes, because a cached copy of an
                                            // older widget would write stale values for its other
                                            // fields back through onUpdate.
                                            onUpdate(widget.copy(browserPkg = b.packageName))
                                            expanded = false
                                        }
                                    }
                                    // Stays null until the icon-cache effect has finished for this
                                    // package.
                                    val icon = iconCache.value[b.packageName]
                                    androidx.compose.material3.DropdownMenuItem(
                                        text = {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Box(
                                                    Modifier.size(20.dp).clip(RoundedCornerShape(6.dp)),
                                                    contentAlignment = Alignment.Center,
                                                ) {
                                                    if (icon != null) Image(bitmap = icon, contentDescription = null, modifier = Modifier.size(20.dp), contentScale = androidx.compose.ui.layout.ContentScale.Fit)
                                                    else Text(b.label.firstOrNull()?.uppercase() ?: "?", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                                                }
                                                Spacer(Modifier.width(10.dp))
                                                Column(Modifier.weight(1f)) {
                                                    Text(b.label, color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                                    Text(b.packageName, color = Color.White.copy(alpha = 0.4f), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                                }
                                            }
                                        },
                                        onClick = onPickBr,
                                    )
                                }
                            }
                        }
                    },
                    containerColor = Color(0xFF1C2230),
                )
            }

            // Separates the browser picker from the shortcut list below.
            SettingsDivider()
            // 网页快捷图标列表，每条可删除
            FieldLabel("网址快捷图标")
            Text("显示在搜索覆盖层毛玻璃上，点击用上面选的浏览器直达该网址", modifier = Modifier.sheetDimFade().padding(horizontal = settingsRowPadding, vertical = 4.dp), color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, lineHeight = 15.sp)
            // The index from this loop is what the delete button removes by, so rows map to list
            // positions in render order.
            widget.searchLinks.forEachIndexed { i, link ->
                Row(
                    modifier = Modifier.sheetDimFade().fillMaxWidth().padding(horizontal = settingsRowPadding, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(link.title, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(link.url, color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    Text(
                        "✕",
                        color = Color.White.copy(alpha = 0.6f),
                        fontSize = 15.sp,
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable {
                            // Removes the entry at position i from a mutable copy and sends the
                            // shorter list out. The widget's own list is not changed here.
                            onUpdate(widget.copy(searchLinks = widget.searchLinks.toMutableList().also { l -> l.removeAt(i) }))
                        }.padding(8.dp),
                    )
                }
            }
            // 添加新链接 — 名称 + url 两个输入框，点添加按钮提交
            val newName = remember(widget.id) { mutableStateOf("") }
            // Both input fields are remembered on widget.id. Their text survives the new widget
            // copies that each edit produces, and it resets when a widget with a different id is
            // shown.
            val newUrl = remember(widget.id) { mutableStateOf("") }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = settingsRowPadding, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The name box has weight 1 and the URL box 1.4, so the URL box gets about 58% of
                // the shared width (1.4 / 2.4). The placeholder sits under the text field in the
                // same Box and disappears once anything is typed.
                Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(Color(0xFF161A20)).padding(horizontal = 10.dp, vertical = 9.dp), contentAlignment = Alignment.TopStart) {
                    if (newName.value.isEmpty()) Text("名称(可选)", color = Color.White.copy(alpha = 0.4f), fontSize = 13.sp)
                    BasicTextField(
                        value = newName.value, onValueChange = { newName.value = it },
                        textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
                        cursorBrush = SolidColor(Color(0xFF9DC1FF)),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
                Box(modifier = Modifier.weight(1.4f).clip(RoundedCornerShape(12.dp)).background(Color(0xFF161A20)).padding(horizontal = 10.dp, vertical = 9.dp), contentAlignment = Alignment.TopStart) {
                    // This placeholder follows the same rule as the name field: it shows only
                    // while the URL text is empty.
                    if (newUrl.value.isEmpty()) Text("网址 如 zhihu.com", color = Color.White.copy(alpha = 0.4f), fontSize = 13.sp)
                    BasicTextField(
                        value = newUrl.value, onValueChange = { newUrl.value = it },
                        textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
                        cursorBrush = SolidColor(Color(0xFF9DC1FF)),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
            }
            // 添加按钮 — 全宽，有网址时高亮
            Box(
                Modifier.sheetDimFade().fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (newUrl.value.isNotBlank()) Color(0xFF2A6BD6) else Color(0xFF232936))
                    .clickable(enabled = newUrl.value.isNotBlank()) {
                        // The button is enabled only for non-blank input, so after trimming this
                        // is normally non-empty. The early return still guards the submit.
                        var u = newUrl.value.trim()
                        if (u.isEmpty()) return@clickable
                        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://$u"
                        val titleSafe = newName.value.trim().ifEmpty {
                            runCatching { android.net.Uri.parse(u).host }.getOrNull() ?: "直达"
                        }
                        // Appends the new shortcut to the end of the list. An existing entry with
                        // the same URL is not checked for, so duplicates can be added.
                        val newLinks = widget.searchLinks + com.talleto.launcher.data.SearchShortcut(titleSafe, u)
                        onUpdate(widget.copy(searchLinks = newLinks))
                        // Clears both inputs only after onUpdate has been called, ready for the
                        // next entry.
                        newName.value = ""
                        newUrl.value = ""
                    }
                    .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label stays the same whether or not the button is enabled. Only the
                // background colour above signals that it can be clicked.
                Text("添加到搜索覆盖层", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
    }
}
