/*
 * Lays out the taskbar part of the widget settings sheet: a hint, the display-window chips, the
 * alignment chips and a permission row, separated by dividers. Both chip rows receive the same
 * widget and onUpdate, and each selection passes a complete updated copy upward. taskbarGranted
 * only changes the permission row's title and subtitle. Tapping that row opens the usage-access
 * settings whether or not access is already granted, so the user can also turn it off there.
 */
package com.talleto.launcher.widget

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.ChipRow
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.settingsRowPadding
import com.talleto.launcher.ui.sheetDimFade

/** 任务栏专属区域。 */
@Composable
internal fun ColumnScope.TaskbarSectionContent(
    taskbarGranted: Boolean,
    widget: WidgetData,
    onUpdate: (WidgetData) -> Unit,
    sheetContext: Context
) {
    // Dimmed note on how the widget looks in daily and edit mode, and how icons are ordered and
    // shrunk.
    Text(
        "日常模式组件透明无框，无运行应用时整块不显示；编辑模式显示虚线占位框。" +
            "图标按最近使用排序，数量多时自动缩小排成多行",
        modifier = Modifier
            .sheetDimFade()
            .padding(horizontal = settingsRowPadding, vertical = 4.dp),
        color = Color.White.copy(alpha = 0.4f), fontSize = 11.sp, lineHeight = 15.sp
    )

    SettingsDivider()
    FieldLabel("显示窗口（多久内用过算「运行中」）")
    ChipRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TaskbarWindowChipsContent(widget, onUpdate)
    }
    SettingsDivider()
    FieldLabel("对齐方式（图标组贴在框内的哪个方向）")
    ChipRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TaskbarAlignChipsContent(widget, onUpdate)
    }
    SettingsDivider()
    // Text is chosen from the granted state, while the click target stays the same in both cases.
    MenuRow(
        if (taskbarGranted) "使用情况权限 · 已授予" else "去授予使用情况权限",
        if (taskbarGranted) "运行中应用读取正常，授权在系统「使用情况访问权」里可随时关闭"
        else "读取运行中应用需系统「使用情况访问权」授权（跳转后找到本桌面打开开关）",
        onClick = OpenUsageAccessSettings(sheetContext)
    )
}
