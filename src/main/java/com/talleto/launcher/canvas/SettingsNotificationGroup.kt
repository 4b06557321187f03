/*
 * Builds the notification group of the settings column: two switch rows whose subtitles follow the
 * saved flags and the access grant, plus an action row shown only when access is needed. Each row
 * reads from settings and notificationAuthorized and passes user input straight to the matching
 * LauncherActions callback. The state is updated elsewhere, and recomposition then refreshes the
 * text.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.ui.SettingActionRow
import com.talleto.launcher.ui.SettingSwitchRow
import com.talleto.launcher.ui.SettingsDivider

/** 设置页「通知气泡」分组：气泡开关、停留桌面时抑制系统横幅，以及缺少通知使用权时的授权入口。 */
@Composable
internal fun ColumnScope.SettingsNotificationGroup(
    settings: LauncherSettings,
    notificationAuthorized: Boolean,
    actions: LauncherActions,
) {
            // The order of the subtitle branches matters: a disabled switch shows its off text
            // whatever the access state, and only an enabled switch tells authorized apart from
            // unauthorized.
            SettingSwitchRow(
                "\u542f\u7528\u901a\u77e5\u6c14\u6ce1",
                if (!settings.notificationsEnabled) {
                    "\u5f53\u524d\u5173\u95ed\uff1b\u5f00\u542f\u540e\u6765\u6d88\u606f\u4f1a\u5728\u6d88\u606f\u6c14\u6ce1\uff08\u6216\u53f3\u4e0b\u89d2\uff09\u95ea\u70c1\u56fe\u6807\u5e76\u9010\u6761\u5f39\u51fa\u6c14\u6ce1"
                } else if (notificationAuthorized) {
                    "\u5df2\u751f\u6548\uff1a\u6765\u6d88\u606f\u5e94\u7528\u7684\u56fe\u6807\u4f1a\u95ea\u70c1\uff0c\u6c14\u6ce1\u4ece\u951a\u70b9\u4f4d\u7f6e\u9010\u6761\u5f39\u51fa"
                } else {
                    "\u5f00\u5173\u5df2\u5f00\u542f\uff0c\u4f46\u672a\u6388\u4e88\"\u901a\u77e5\u4f7f\u7528\u6743\"\uff1b\u8bf7\u70b9\u51fb\u4e0b\u65b9\"\u53bb\u6388\u6743\"\u5b8c\u6210\u6388\u6743"
                },
                settings.notificationsEnabled,
                onToggle = actions.onToggleNotifications,
            )
            // This divider always separates the two switch rows.
            SettingsDivider()
            // The subtitle has four cases, checked in order: switch off, then switch on while
            // bubbles are off, then authorized, else access missing. Example: suppressHeadsUp true
            // and notificationsEnabled false picks the second text even when access is granted.
            SettingSwitchRow(
                "\u505c\u7559\u684c\u9762\u65f6\u6291\u5236\u7cfb\u7edf\u6a2a\u5e45",
                if (!settings.suppressHeadsUp) {
                    "\u5f00\u542f\u540e\u505c\u7559\u5728\u684c\u9762\u65f6\uff0c\u65b0\u901a\u77e5\u7684\u7cfb\u7edf\u6a2a\u5e45\u4f1a\u88ab\u5373\u65f6\u6536\u8d77\uff08\u63d0\u793a\u97f3\u4e0e\u9707\u52a8\u4fdd\u7559\uff09\uff0c\u6d88\u606f\u4ee5\u684c\u9762\u6c14\u6ce1\u5448\u73b0\uff1b\u79bb\u5f00\u684c\u9762\u540e\u4e00\u5207\u7167\u65e7"
                } else if (!settings.notificationsEnabled) {
                    "\u9700\u540c\u65f6\u5f00\u542f\"\u542f\u7528\u901a\u77e5\u6c14\u6ce1\"\uff08\u6d88\u606f\u7531\u6c14\u6ce1\u627f\u8f7d\uff0c\u6a2a\u5e45\u624d\u4f1a\u88ab\u6536\u8d77\uff09"
                } else if (notificationAuthorized) {
                    "\u5df2\u751f\u6548\uff1a\u684c\u9762\u671f\u95f4\u7cfb\u7edf\u6a2a\u5e45\u5373\u65f6\u6536\u8d77\uff0c\u63d0\u793a\u97f3\u4e0e\u9707\u52a8\u4fdd\u7559\uff1b\u6d88\u606f\u7531\u684c\u9762\u6c14\u6ce1\u627f\u8f7d\uff0c\u7cfb\u7edf\u901a\u77e5\u680f\u4e0d\u518d\u91cd\u590d\u663e\u793a"
                } else {
                    "\u5f00\u5173\u5df2\u5f00\u542f\uff0c\u4f46\u672a\u6388\u4e88\"\u901a\u77e5\u4f7f\u7528\u6743\"\uff08\u4e0e\u901a\u77e5\u6c14\u6ce1\u5171\u7528\u540c\u4e00\u6743\u9650\uff09\uff1b\u8bf7\u70b9\u51fb\u4e0b\u65b9\"\u53bb\u6388\u6743\"\u5b8c\u6210\u6388\u6743"
                },
                settings.suppressHeadsUp,
                onToggle = actions.onToggleSuppressHeadsUp,
            )
            // 任一开关已开启但尚未获得通知使用权时，提供授权入口。
            if ((settings.notificationsEnabled || settings.suppressHeadsUp) && !notificationAuthorized) {
                // The divider is drawn only together with the action row, so nothing trails the
                // second switch when the row is hidden.
                SettingsDivider()
                // Tapping calls onOpenNotificationAccess; a grant reaches this group only through
                // a new notificationAuthorized value, which then hides this row.
                SettingActionRow(
                    "\u53bb\u6388\u6743",
                    "\u8df3\u8f6c\u7cfb\u7edf\"\u901a\u77e5\u4f7f\u7528\u6743\"\u8bbe\u7f6e\u9875\uff0c\u627e\u5230\"\u65e0\u7586\u684c\u9762\"\u5e76\u5141\u8bb8\uff1b\u8fd4\u56de\u684c\u9762\u540e\u81ea\u52a8\u751f\u6548",
                    actions.onOpenNotificationAccess,
                )
            }
}
