/*
 * Builds two switch rows in the caller's column, snap to grid and align guides, with a divider
 * between them; each reads its checked state from the settings and passes toggles to the matching
 * action.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.ui.SettingSwitchRow
import com.talleto.launcher.ui.SettingsDivider

/** Grid settings rows (snap to grid / align guides). */
@Composable
fun ColumnScope.settingsGridRows(settings: LauncherSettings, actions: LauncherActions) {
    SettingSwitchRow(
        title = "网格吸附",
        desc = "拖动组件时自动轻吸最近的网格线，摆放更整齐",
        checked = settings.snapToGrid,
        onToggle = actions.onToggleSnap
    )
    // The divider sits only between the two rows, so none follows the last one.
    SettingsDivider()
    SettingSwitchRow(
        title = "对齐辅助线",
        desc = "拖动时与邻近组件的中心或边缘对齐并显示参考线",
        checked = settings.showAlignGuides,
        onToggle = actions.onToggleAlignGuides
    )
}
