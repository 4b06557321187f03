/*
 * Renders the desktop pet section of the settings sheet inside a column. It shows a toggle row
 * whose description depends on petEnabled. Only while the pet is enabled, it adds an activity chip
 * row and a hint line. It reads values from LauncherSettings and reports every change through
 * LauncherActions callbacks.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.ui.ChipRow
import com.talleto.launcher.ui.LocalSheetColors
import com.talleto.launcher.ui.SettingSwitchRow
import com.talleto.launcher.ui.SettingsDivider
import com.talleto.launcher.ui.SourceChip
import com.talleto.launcher.ui.settingsRowPadding

/**
 * 桌面宠物设置块：开关，开启后可选活跃度并显示对应说明。
 */
@Composable
internal fun ColumnScope.PetSettingsContent(settings: LauncherSettings, actions: LauncherActions) {
    // This composable keeps no state of its own, so the switch and description only change once
    // the settings passed back in reflect the toggle.
    SettingSwitchRow(
        title = "启用桌面宠物",
        desc = if (settings.petEnabled)
            "已开启：双击她跟她聊两句、双指捏合她变大变小、单击她有反应、按住拖她、看她推图标翻边缘试试"
        else
            "开启后她会住进你的屏幕，像一张会动的美人壁纸（推荐用上方「一键配置小智」，自动开好她并接上 AI）",
        checked = settings.petEnabled,
        onToggle = actions.onTogglePet,
    )
    if (settings.petEnabled) {
        SettingsDivider()
        ChipRow {
            // The list index is the stored activity value (0, 1 or 2), and each chip takes equal
            // width and is selected when petActivity equals its index.
            listOf("安静", "正常", "好动").forEachIndexed { idx, name ->
                SourceChip(label = name, selected = settings.petActivity == idx, modifier = Modifier.weight(1f)) {
                    actions.onSetPetActivity(idx)
                }
            }
        }
        // Clamping keeps a hint for out-of-range values: 5 shows the index 2 text and -1 the index
        // 0 text, even though no chip is then selected.
        val hint = when (settings.petActivity.coerceIn(0, 2)) {
            0 -> "安静：大部分时间当壁纸休息，很久才出来遛一圈"
            1 -> "正常：隔几分钟出来散散步、蹦一蹦"
            else -> "好动：停不下来，一会儿就出来跑一趟"
        }
        Text(
            hint,
            Modifier.padding(horizontal = settingsRowPadding, vertical = 2.dp),
            color = LocalSheetColors.current.textHint,
            fontSize = 12.sp,
        )
    }
}
