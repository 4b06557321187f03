package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.ui.SettingSwitchRow

/** Switch row for hiding the system status bar; the description reflects the current state. */
@Composable
fun ColumnScope.hideStatusBarRow(settings: LauncherSettings, actions: LauncherActions) {
    val hidden = settings.hideStatusBar
    // Description and switch both follow the same hidden flag, so they always agree.
    SettingSwitchRow(
        title = "隐藏系统状态栏",
        desc = if (hidden) "已生效：桌面状态栏隐藏，顶部下滑可临时呼出"
               else "当前：状态栏正常显示",
        checked = hidden,
        onToggle = actions.onToggleHideStatusBar
    )
}
