package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.ui.SourceChip

// 内置图标 picker chip row of FgBuiltinPage.
private class FgBuiltinPageChipRow(private val style: WidgetStyle, private val onStyle: (WidgetStyle) -> Unit, private val onBack: () -> Unit) {
    @Composable
    operator fun invoke(`$this$chipRow`: RowScope) {
        // Null fgBuiltin means no built-in icon, so the chip shows selected.
        val isClear = style.fgBuiltin == null
        // Offers removal only when an icon is set; clearing leaves fgImage untouched.
        val label = if (isClear) "不使用内置图标" else "移除内置图标"
        // "不使用" / "移除" chip — sets fgBuiltin to null; the chip takes
        // an equal share of the row's width.
        SourceChip(
            label = label,
            selected = isClear,
            onClick = {
                onStyle(style.copy(fgBuiltin = null))
                onBack()
            },
            modifier = with(`$this$chipRow`) { Modifier.weight(1f) }
        )
    }
}
