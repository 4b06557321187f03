/*
 * Renders the settings page for a widget's network text source: two single-line text fields for
 * the URL and the value path, then refresh-interval chips and a clear chip, all inside one
 * settings group. Each field keeps its own local text state, keyed by the widget id, and every
 * edit is reported by calling onUpdate with a copied WidgetData. The page never stores the updated
 * widget itself. Editing either field also sets labelBind and notifyPkg to null, so typing there
 * replaces those links.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.ChipRow
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.SettingsGroup
import com.talleto.launcher.ui.SourceChip
import com.talleto.launcher.ui.settingsRowPadding
import com.talleto.launcher.ui.sheetDimFade

// Network text editor page: a URL field, a value-path field, and a refresh
// interval selector, all bound to the given widget's settings.
@Composable
fun NetTextPage(
    widget: WidgetData,
    onUpdate: (WidgetData) -> Unit,
    onBack: () -> Unit,
) {
    SettingsGroup(
        "网络文字（在线接口）",
        "填接口地址，定时拉取并显示返回文本；返回 JSON 时可用「取值字段」提取（如 data.text），留空显示原文。拉取失败保留上次内容，首次未拉到显示 …。设置后清除系统状态关联与应用关联。",
    ) {
        // Keyed by widget.id, so the typed text survives recomposition while onUpdate round-trips,
        // and it resets when a different widget is shown; a null netUrl starts as an empty field.
        var url by remember(widget.id) { mutableStateOf(widget.netUrl ?: "") }
        // Outer padding is applied before clip and background, so the rounded dark box sits inset
        // from the row edge, and the second padding spaces the text inside the box.
        Box(
            Modifier.sheetDimFade().fillMaxWidth().padding(horizontal = settingsRowPadding, vertical = 6.dp)
                .clip(RoundedCornerShape(12.dp)).background(Color(0xFF161A20)).padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            // Placeholder hint shown underneath the field while it is empty
            if (url.isEmpty()) Text("https://…（接口地址）", color = Color.White.copy(alpha = 0.4f), fontSize = 14.sp)
            // Local state is set before onUpdate so the field shows the keystroke at once;
            // clearing the whole field stores an empty string rather than null.
            BasicTextField(
                url,
                onValueChange = { it ->
                    url = it
                    onUpdate(widget.copy(netUrl = it, labelBind = null, notifyPkg = null))
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                singleLine = true, cursorBrush = SolidColor(Color(0xFF9DC1FF)),
            )
        }
        FieldLabel("取值字段（可选，JSON 路径）")
        // Same keying as the URL field, so a null netPath likewise starts as an empty field.
        var path by remember(widget.id) { mutableStateOf(widget.netPath ?: "") }
        Box(
            Modifier.sheetDimFade().fillMaxWidth().padding(horizontal = settingsRowPadding, vertical = 6.dp)
                .clip(RoundedCornerShape(12.dp)).background(Color(0xFF161A20)).padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            if (path.isEmpty()) Text("如 data.text；响应为纯文本时留空", color = Color.White.copy(alpha = 0.4f), fontSize = 14.sp)
            // Each edit of the path also drops labelBind and notifyPkg, matching the URL field.
            BasicTextField(
                path,
                onValueChange = { it ->
                    path = it
                    onUpdate(widget.copy(netPath = it, labelBind = null, notifyPkg = null))
                },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Color.White, fontSize = 14.sp),
                singleLine = true, cursorBrush = SolidColor(Color(0xFF9DC1FF)),
            )
        }
        FieldLabel("刷新间隔")
        ChipRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Minutes; a value outside the list selects no chip. Unlike the text fields, this does
            // not clear the system and app links.
            NetTextSourceChips(widget, onUpdate)
        }
        // Separates the clear action from the interval chips above it.
        SettingsDivider()
        // Clears the network text (URL and path) and goes back.
        ChipRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { NetTextClearChip(widget, onUpdate, onBack) }
    }
}
