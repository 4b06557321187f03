/*
 * Settings row that hands its click straight to the onOpenDefaultHomeSettings callback from
 * LauncherActions; it keeps no state.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.talleto.launcher.ui.SettingActionRow

@Composable
internal fun ColumnScope.DefaultHomeSettingsGroup(actions: LauncherActions) {
    SettingActionRow(
        title = "设为默认桌面",
        desc = "跳转到系统的\"默认桌面\"设置页",
        onClick = actions.onOpenDefaultHomeSettings
    )
}
