/*
 * Builds the action rows a gesture can be bound to, and marks as selected the row whose binding
 * string equals the current one. Tapping a row passes its binding to onBind, except the last row,
 * which only sets showAppPicker to true so an app chooser can be shown. The screenshot row appears
 * only on API 30 (R) and above, and the screenshot and notification subtitles change with
 * isA11yEnabled.
 */
package com.talleto.launcher.canvas

import android.os.Build
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.GestureBinding
import com.talleto.launcher.ui.SettingsDivider

// Rows of launcher actions a gesture can be bound to; the last row opens the app picker.
@Composable
internal fun ColumnScope.GestureSettingsGroup(
    currentBinding: String?,
    onBind: (String) -> Unit,
    isA11yEnabled: Boolean,
    appList: List<AppInfo>,
    showAppPicker: MutableState<Boolean>,
) {
    // A null binding and the literal "none" both count as no action, so an unset gesture shows the
    // first row as selected.
    val isNone     = currentBinding == null || currentBinding == "none"
    val isDrawer   = currentBinding == GestureBinding.launcher("OPEN_DRAWER")
    val isGoHome   = currentBinding == GestureBinding.launcher("GO_HOME")
    val isScreenshot = currentBinding == GestureBinding.launcher("SCREENSHOT")
    val isLock     = currentBinding == GestureBinding.launcher("LOCK_SCREEN")
    val isNotifications = currentBinding == GestureBinding.launcher("NOTIFICATIONS")
    // Any binding with the "app:" prefix yields the text after it, for example "app:x.y" gives
    // "x.y"; other bindings give null.
    val boundPkg  = currentBinding?.takeIf { it.startsWith("app:") }?.removePrefix("app:")

    GestureActionRow(
        title = "无动作",
        subtitle = "该手势不触发任何操作，画布正常响应",
        selected = isNone,
        onClick = { onBind("none") },
    )
    SettingsDivider()
    GestureActionRow(
        title = "锁定屏幕",
        subtitle = "需设备管理器授权（首次触发时自动引导）",
        selected = isLock,
        onClick = { onBind(GestureBinding.launcher("LOCK_SCREEN")) },
    )
    SettingsDivider()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        GestureActionRow(
            title = "截取屏幕",
            subtitle = if (isA11yEnabled) "经无障碍服务完成系统截图，自动存入系统截图目录"
                       else "需开启无障碍服务（设置页\"启动器操作\"分组可开启）",
            selected = isScreenshot,
            onClick = { onBind(GestureBinding.launcher("SCREENSHOT")) },
        )
        // This divider sits inside the branch, so no doubled divider appears when the screenshot
        // row is skipped.
        SettingsDivider()
    }

    GestureActionRow(
        title = "下拉通知栏",
        subtitle = if (isA11yEnabled) "展开系统通知面板" else "展开系统通知面板；多数系统需开启无障碍服务（设置页\"启动器操作\"分组可开启）",
        selected = isNotifications,
        onClick = { onBind(GestureBinding.launcher("NOTIFICATIONS")) },
    )
    SettingsDivider()
    GestureActionRow(
        title = "返回原点",
        subtitle = "画布视口平滑飞回原点",
        selected = isGoHome,
        onClick = { onBind(GestureBinding.launcher("GO_HOME")) },
    )
    SettingsDivider()
    GestureActionRow(
        title = "打开应用抽屉",
        subtitle = "呼出应用抽屉面板",
        selected = isDrawer,
        onClick = { onBind(GestureBinding.launcher("OPEN_DRAWER")) },
    )
    SettingsDivider()
    // Selected for any app binding; the subtitle then shows the text from describeGestureBinding.
    GestureActionRow(
        title = "打开指定应用",
        subtitle = if (boundPkg == null) "点击从应用列表中选择"
                   else "当前：${describeGestureBinding(currentBinding, appList)}；点击重新选择",
        selected = boundPkg != null,
        onClick = { showAppPicker.value = true },
    )
}
