package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.data.isToggleTile
import com.talleto.launcher.ui.SourceChip

/** 文字页的文字位置选择行：右侧 / 左侧 / 上方 / 下方。 */
@Composable
internal fun RowScope.TextPageChipRow(
    style: WidgetStyle,
    widget: WidgetData,
    onUpdate: (WidgetData) -> Unit,
) {
    // 当前位置：未设置时开关磁贴默认 BOTTOM，其余默认 RIGHT
    val current = style.textPos ?: if (widget.type.isToggleTile) "BOTTOM" else "RIGHT"
    // "右侧" maps to "RIGHT" explicitly, so choosing it is stored even where the per-type
    // default differs.
    listOf("右侧" to "RIGHT", "左侧" to "LEFT", "上方" to "TOP", "下方" to "BOTTOM")
        .forEach { (label, value) ->
            SourceChip(label, current == value, Modifier.weight(1f),
                onClick = remember(onUpdate, widget, style, value) {
                    // Keyed on every captured value, so a click never writes back an outdated
                    // widget or style.
                    TextPageChipClick(value, onUpdate, widget, style)
                })
        }
}
