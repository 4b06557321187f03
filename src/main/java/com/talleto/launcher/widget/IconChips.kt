/*
 * Draws one equal-width chip per status icon style, marks the chip whose style equals the widget's
 * statusIcon, and on tap sends a copy with that style to onUpdate.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetType
import com.talleto.launcher.ui.SourceChip

// ═══ 状态图标样式分段器 ═══
@Composable
internal fun RowScope.IconChips(widget: WidgetData, onUpdate: (WidgetData) -> Unit) {
    val opts = buildList<Pair<String, String?>> {
        // A null style is the default, so this chip is selected when statusIcon is null.
        add("默认" to null)
        // Only WIFI widgets get the fan style option.
        if (widget.type == WidgetType.WIFI) add("实心扇形" to "WIFI_FAN")
        add("拨动开关" to "SWITCH")
        add("指示灯" to "LED")
    }
    opts.forEach { (label, style) ->
        val selected = widget.statusIcon == style
        val chipModifier = Modifier.weight(1f)
        val onSelect = remember(onUpdate, widget, style) { { onUpdate(widget.copy(statusIcon = style)) } }
        SourceChip(label, selected, chipModifier, onClick = onSelect)
    }
}
