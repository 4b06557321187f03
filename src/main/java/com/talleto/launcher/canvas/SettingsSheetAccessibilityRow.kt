/*
 * Shows one settings row whose title and description reflect whether the accessibility service is
 * enabled.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.talleto.launcher.ui.SettingActionRow

@Composable
internal fun ColumnScope.accessibilityRow(
    a11yEnabled: Boolean,
    onOpenAccessibility: () -> Unit,
) {
    // Tapping calls onOpenAccessibility in both states; only the displayed text changes.
    SettingActionRow(
        title = if (a11yEnabled) "无障碍服务已开启" else "开启无障碍服务",
        desc = if (a11yEnabled) {
            "全部启动器操作可用；返回设置页可关闭"
        } else {
            "跳转系统无障碍设置，找到\"无疆桌面\"并允许；绑定相关操作的组件触发时会自动引导"
        },
        onClick = onOpenAccessibility,
    )
}
