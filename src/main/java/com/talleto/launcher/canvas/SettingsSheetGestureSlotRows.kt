/*
 * Lists one action row per gesture slot in GestureSlots.ALL order, separated by dividers. Each row
 * shows whether that slot's entry in settings.gestureBindings is bound, and tapping it opens the
 * editor for that slot.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.GestureBinding
import com.talleto.launcher.data.GestureSlots
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.ui.SettingActionRow
import com.talleto.launcher.ui.SettingsDivider

@Composable
internal fun ColumnScope.gestureSlotRows(
    settings: LauncherSettings,
    apps: List<AppInfo>,
    onOpenGestureEditor: (slot: String) -> Unit,
) {
    GestureSlots.ALL.forEachIndexed { index, slot ->
        if (index > 0) SettingsDivider()
        val binding = settings.gestureBindings[slot]
        SettingActionRow(
            title = GestureSlots.labelOf(slot),
            desc = if (!GestureBinding.isBound(binding)) {
                "未绑定动作；点击选择"
            } else {
                "当前：${describeGestureBinding(binding, apps)}；点击更改"
            },
            onClick = remember(onOpenGestureEditor, slot) { { onOpenGestureEditor(slot) } },
        )
    }
}
