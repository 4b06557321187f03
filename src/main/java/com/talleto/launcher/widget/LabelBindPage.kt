package com.talleto.launcher.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.talleto.launcher.data.LabelBind
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.ChipRow
import com.talleto.launcher.ui.SettingsGroup

// Label-binding property page: a "no binding" chip, then one titled block per label group,
// with the group's options laid out three chips per row.
@Composable
fun LabelBindPage(widget: WidgetData, onUpdate: (WidgetData) -> Unit, onBack: () -> Unit) {
    SettingsGroup("关联系统状态", "点选一项后，组件文字改为实时显示对应系统状态（替换静态内容）；选「不关联」恢复。选中即返回。") {
        ChipRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // 不关联：清除绑定。
            LabelBindPageChipRow(widget, onUpdate, onBack)(this)
        }
        for ((groupTitle, options) in LabelBind.GROUPS) {
            FieldLabel(groupTitle)
            // chunked(3) leaves a short last row, so seven options give rows of 3, 3 and 1 chips.
            for (row in options.chunked(3)) {
                ChipRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { LabelBindChipRowContent(row, widget, onUpdate, onBack)(this) }
            }
        }
    }
}
