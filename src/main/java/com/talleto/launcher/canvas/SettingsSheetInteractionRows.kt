/*
 * Adds three switch rows for canvas gestures: double-tap to lock, double-tap to return home, and
 * top-edge pull-down for notifications. Each is toggled through LauncherActions, and its
 * description is chosen from the current setting plus one permission or conflict check.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.ui.SettingSwitchRow
import com.talleto.launcher.ui.SettingsDivider

/**
 * Adds the rows to the calling column. In each row's when, the first true branch wins, so the
 * switch-off case must stay first.
 */
@Composable
internal fun ColumnScope.interactionRows(
    settings: LauncherSettings,
    lockAdminActive: Boolean,
    actions: LauncherActions,
    a11yEnabled: Boolean,
) {
    SettingSwitchRow(
        title = "双击空白锁屏",
        desc = when {
            !settings.doubleTapLock -> "当前关闭；开启后双击画布空白处即可锁定屏幕"
            // Locking needs the device-admin grant; without it, the row asks the user to flip the
            // switch again to re-grant.
            lockAdminActive -> "已生效：双击画布空白处锁定屏幕"
            else -> "开关已开启，但缺少设备管理器权限；重新拨动开关即可重新授权"
        },
        checked = settings.doubleTapLock,
        onToggle = actions.onToggleDoubleTapLock,
    )
    SettingsDivider()
    SettingSwitchRow(
        title = "双击空白回到原点",
        desc = when {
            !settings.doubleTapHome -> "当前关闭；开启后双击画布空白处即可飞回桌面原点"
            // This branch tests the lock setting, not admin status, so the note appears whenever
            // both switches are on, even if locking lacks permission.
            settings.doubleTapLock -> "已开启；与\"双击空白锁屏\"同时开启时，双击优先锁屏"
            else -> "已生效：双击画布空白处飞回桌面原点"
        },
        checked = settings.doubleTapHome,
        onToggle = actions.onToggleDoubleTapHome,
    )
    SettingsDivider()
    SettingSwitchRow(
        title = "顶部下滑打开通知栏",
        desc = when {
            !settings.pullDownNotifications -> "当前关闭；开启后从屏幕顶部边缘向下滑即可拉下系统通知栏"
            a11yEnabled -> "已生效：经无障碍服务拉下系统通知栏（部分系统支持直接调用）"
            else -> "开关已开启；本系统多数情况下需配合无障碍服务，触发时若不可用会自动引导"
        },
        checked = settings.pullDownNotifications,
        onToggle = actions.onTogglePullDownNotifications,
    )
}
