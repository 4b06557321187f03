/*
 * Renders one chip that fills the row, selected while current is null, meaning no custom icon is
 * set. Clicking it runs a remembered reset action that clears the on or off icon and then goes
 * back. The action is rebuilt whenever any captured input changes.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.ui.SourceChip

internal class ToggleIconResetRow(private val current: String?, private val onUpdate: (WidgetData) -> Unit, private val isOn: Boolean, private val widget: WidgetData, private val onBack: () -> Unit) {
    @Composable
    operator fun invoke(scope: RowScope) = with(scope) {
        val defaultSelected = current == null
        val resetAction = remember(onUpdate, isOn, widget, onBack) { ToggleIconResetAction(onUpdate, isOn, widget, onBack) }
        SourceChip("恢复动作默认图标", defaultSelected, Modifier.weight(1f), onClick = resetAction)
    }
}
