/*
 * Two switch rows for the dot grid and wallpaper behaviour, separated by a divider. Each switch
 * reads its checked state from LauncherSettings and reports taps through a LauncherActions toggle
 * callback.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.ui.SettingSwitchRow
import com.talleto.launcher.ui.SettingsDivider

/** 设置页：点阵网格与壁纸跟随画布开关。 */
@Composable
internal fun ColumnScope.GridAndWallpaperSettingsGroup(
    settings: LauncherSettings,
    actions: LauncherActions
) {
    SettingSwitchRow(
        title = "点阵网格",
        desc = "画布上显示点阵背景，移动缩放时可感知位置",
        checked = settings.showGrid,
        onToggle = actions.onToggleGrid
    )
    SettingsDivider()
    // The description is picked from wallpaperFollowsCanvas on every recomposition, so it always
    // names the current mode.
    SettingSwitchRow(
        title = "壁纸跟随画布",
        desc = if (settings.wallpaperFollowsCanvas)
            "当前：壁纸随画布一起移动缩放"
        else
            "当前：壁纸固定贴屏幕，不随画布动",
        checked = settings.wallpaperFollowsCanvas,
        onToggle = actions.onToggleFollowCanvas
    )
}
