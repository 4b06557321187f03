/*
 * Renders two equal-weight chips for the widget's browser choice; their boolean arguments are
 * complementary, so exactly one chip is flagged for any browserPkg.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.SourceChip

@Composable
internal fun RowScope.BrowserChipRow(
    widget: WidgetData,
    onUpdate: (WidgetData) -> Unit,
    showBrowserPicker: MutableState<Boolean>
) {
    SourceChip(
        "系统默认",
        widget.browserPkg == null,
        Modifier.weight(1f),
    ) { onUpdate(widget.copy(browserPkg = null)) }
    // This chip does not change browserPkg itself; it only raises the flag that shows the picker.
    SourceChip(
        "选择浏览器",
        widget.browserPkg != null,
        Modifier.weight(1f),
    ) { showBrowserPicker.value = true }
}
