/*
 * Places IconMaskChipRow inside a ChipRow, which supplies the RowScope that the chips need for
 * their weight modifiers.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.ui.ChipRow

/**
 * 图标形状选择：每个 Chip 的 onClick 用 remember{ clickAction } 稳定化。
 */
@Composable
internal fun ColumnScope.IconMaskChipRowGroup(
    settings: LauncherSettings,
    actions: LauncherActions
) {
    ChipRow {
        IconMaskChipRow(settings, actions)
    }
}
