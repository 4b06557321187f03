/*
 * Builds the global gesture-navigation section of the settings sheet: one switch whose description
 * reports the first missing prerequisite, followed by action rows that appear only while the
 * switch is on. The overlay and accessibility rows show only when their own permission is missing,
 * while the app-details and restart rows show whenever the switch is on. Toggling and most taps
 * are delegated to LauncherActions; the app-details row launches its intent directly with the
 * passed context.
 */
package com.talleto.launcher.canvas

import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.ui.SettingActionRow
import com.talleto.launcher.ui.SettingSwitchRow
import com.talleto.launcher.ui.SettingsDivider

@Composable
internal fun ColumnScope.gestureNavRows(
    settings: LauncherSettings,
    overlayAuthorized: Boolean,
    a11yEnabled: Boolean,
    serviceRunning: Boolean,
    actions: LauncherActions,
    onOpenAccessibility: () -> Unit,
    context: android.content.Context,
) {
    SettingSwitchRow(
        title = "启用全局全面屏手势",
        desc = when {
            !settings.gestureNavGlobalEnabled ->
                "当前关闭；开启后任何界面边缘内滑=返回、底部上滑回桌面"
            !overlayAuthorized ->
                "开关已开启，但未授予悬浮窗权限；请点击下方\"去授权悬浮窗\""
            !a11yEnabled ->
                "开关已开启，悬浮窗已授权，但未开启无障碍服务；请点击下方\"去开启无障碍\""
            !serviceRunning ->
                "开关已开启，授权齐全；服务未运行，可关闭再开启重试"
            else ->
                "已生效：任何界面边缘内滑=返回、底部上滑=回桌面、上滑按住=最近任务"
        },
        checked = settings.gestureNavGlobalEnabled,
        onToggle = actions.onToggleGestureNavGlobal,
    )
    if (settings.gestureNavGlobalEnabled && !overlayAuthorized) {
        SettingsDivider()
        SettingActionRow(
            title = "去授权悬浮窗",
            desc = "MIUI 上开关名可能叫\"显示悬浮窗\"；授权后返回桌面会自动启动服务",
            onClick = actions.onOpenOverlaySettings,
        )
    }
    if (settings.gestureNavGlobalEnabled && !a11yEnabled) {
        SettingsDivider()
        SettingActionRow(
            title = "去开启无障碍",
            desc = "返回/回桌面动作需调用无障碍全局动作；跳转系统无障碍设置开启\"无疆桌面\"",
            onClick = onOpenAccessibility,
        )
    }
    if (settings.gestureNavGlobalEnabled) {
        SettingsDivider()
        SettingActionRow(
            title = "MIUI 保活设置",
            desc = "跳转系统应用详情页，在\"自启动/省电策略/锁后台\"三处都允许无疆桌面；保证清理后台或重启后手势仍可用",
            onClick = {
                // Opens this app's system details page; a failure to launch is ignored.
                runCatching {
                    // NEW_TASK is added so the launch works even when the passed context is not an
                    // Activity.
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:${context.packageName}"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            },
        )
        SettingsDivider()
        SettingActionRow(
            title = "重启桌面",
            desc = "重载桌面并强制重绑手势与无障碍服务；手势无响应时点这里即可恢复",
            onClick = actions.onRestartDesktop,
        )
    }
}
