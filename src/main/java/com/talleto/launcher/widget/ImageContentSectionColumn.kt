/*
 * Renders the image widget's content settings inside a column: a URL field, refresh-interval chips
 * and a slideshow folder picker. Each change is reported by passing a modified copy of the widget
 * to onUpdate. The only local state is the URL field's draft text and the remembered folder
 * display name. The folder picker opens the system document-tree picker and stores the chosen tree
 * URI as a string in slideshowDir. Clearing slideshowDir stops the slideshow.
 */
package com.talleto.launcher.widget

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.ChipRow
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.settingsRowPadding
import com.talleto.launcher.ui.sheetDimFade

/** 单张图片组件的「图片内容」区（直链输入 + 刷新间隔 chips + 图片轮播）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.ImageContentSectionColumn(widget: WidgetData, onUpdate: (WidgetData) -> Unit) {
    Text("支持 http/https 图片直链，按下方间隔自动刷新（适合监控画面/每日图等）；拉取失败保留上次内容，首次未拉到显示灰底占位",
        fontSize = 11.sp, lineHeight = 15.sp,
        color = Color.White.copy(alpha = 0.4f),
        modifier = Modifier.sheetDimFade().padding(horizontal = settingsRowPadding, vertical = 4.dp))

    // 输入框本地状态，按组件 id 重新初始化。
    var draftUrl by remember(widget.id) { mutableStateOf(widget.imgUrl ?: "") }
    // Rounded dark box that holds the text field; the placeholder sits in the same Box, so it is
    // drawn beneath the field.
    Box(Modifier.sheetDimFade().fillMaxWidth().padding(horizontal = settingsRowPadding, vertical = 6.dp)
        .clip(RoundedCornerShape(12.dp)).background(Color(0xFF161A20))
        .padding(horizontal = 12.dp, vertical = 10.dp)) {
        // The placeholder shows only while the draft is empty.
        if (draftUrl.isEmpty()) {
            Text("https://…（图片地址）", fontSize = 14.sp, color = Color.White.copy(alpha = 0.4f))
        }
        BasicTextField(
            value = draftUrl, onValueChange = { raw ->
                draftUrl = raw
                // 只有看起来像 http(s) 地址且与当前 imgUrl 不同时才写回 widget。
                val trimmed = raw.trim()
                val looksLikeUrl = trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true)
                if (looksLikeUrl && trimmed != widget.imgUrl) onUpdate(widget.copy(imgUrl = trimmed))
            },
            textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
            cursorBrush = SolidColor(Color(0xFF9DC1FF)),
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
    }

    FieldLabel("刷新间隔")
    ChipRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // RefreshMinutesChipRow(widget, onUpdate) yields a function that is applied to this row's
        // receiver scope, so its chips are laid out inside ChipRow.
        RefreshMinutesChipRow(widget, onUpdate)(this)
    }
    SettingsDivider()
    // 图片轮播：选一个本地图片文件夹，按间隔轮播；优先级高于网络图片 url。
    val context = LocalContext.current
    // Keyed on slideshowDir, so the resolver query runs again only when the folder changes. A
    // failure in parsing, tree id lookup or the query gives null, and the subtitle then shows a
    // generic label.
    val folderName = remember(widget.slideshowDir) {
        widget.slideshowDir?.let { raw ->
            runCatching { android.net.Uri.parse(raw) }.getOrNull()?.let { uri ->
                // 取该树 URI 的显示名作展示（尽力而为，DocumentsProvider 不一定支持）。
                runCatching {
                    val docUri = android.provider.DocumentsContract.buildDocumentUriUsingTree(
                        uri, android.provider.DocumentsContract.getTreeDocumentId(uri)
                    )
                    context.contentResolver.query(
                        docUri, arrayOf(android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null
                    )?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
                }.getOrNull()
            }
        }
    }
    // The picker returns null on cancel, and the widget is then left unchanged.
    val pickFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree()
    ) { uri ->
        if (uri != null) {
            // If the read grant cannot be persisted, the exception is dropped and the URI is still
            // saved.
            runCatching {
                context.contentResolver.takePersistableUriPermission(
                    uri, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            }
            // Saving the new string changes slideshowDir, which makes folderName be recomputed.
            onUpdate(widget.copy(slideshowDir = uri.toString()))
        }
    }
    FieldLabel("图片轮播")
    Text("开启后按 5 秒/张轮流播放所选文件夹里的图片（优先于网络图片与相册图）；轮播时点击组件可打开相册查看当前正播放的图片",
        fontSize = 11.sp, lineHeight = 15.sp, color = Color.White.copy(alpha = 0.4f),
        modifier = Modifier.sheetDimFade().padding(horizontal = settingsRowPadding, vertical = 4.dp))
    // The title and subtitle depend on whether a folder is set; launch(null) opens the picker with
    // no starting location.
    MenuRow(
        title = if (widget.slideshowDir == null) "选择轮播文件夹" else "更换轮播文件夹",
        subtitle = if (widget.slideshowDir == null) "从手机选择一个图片文件夹"
        else "当前：" + (folderName ?: "已设置文件夹")
    ) { pickFolder.launch(null) }
    // The stop row appears only while a folder is set, and it clears slideshowDir.
    if (widget.slideshowDir != null) {
        MenuRow(
            title = "停止轮播",
            subtitle = "停止后恢复显示网络图片或相册图"
        ) { onUpdate(widget.copy(slideshowDir = null)) }
    }
}
