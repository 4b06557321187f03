/*
 * Builds a row of three equal-weight alignment chips for a text widget's style. Each chip's
 * selection comes from the current textAlign. Clicking a chip runs a remembered action that sends
 * one alignment change through textPageUpdate.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.ui.SourceChip

internal class TextPageAlignRow(private val style: WidgetStyle, private val onUpdate: (WidgetData) -> Unit, private val widget: WidgetData) {
    @Composable
    operator fun invoke(scope: RowScope) = with(scope) {
        // A null textAlign also counts as left, so this chip stays selected after its action
        // clears the value to null.
        val defaultSelected = style.textAlign == null || style.textAlign == "LEFT"
        // Keyed on all three inputs, so a new widget or style rebuilds the action instead of
        // keeping stale ones.
        val defAlignAction = remember(onUpdate, widget, style) { TextPageNoAlignAction(onUpdate, widget, style) }
        SourceChip("左对齐", defaultSelected, Modifier.weight(1f), onClick = defAlignAction)
        val centerSelected = style.textAlign == "CENTER"
        val centerAlignAction = remember(onUpdate, widget, style) { TextPageCenterAlignAction(onUpdate, widget, style) }
        SourceChip("居中", centerSelected, Modifier.weight(1f), onClick = centerAlignAction)
        val rightSelected = style.textAlign == "RIGHT"
        val rightAlignAction = remember(onUpdate, widget, style) { TextPageRightAlignAction(onUpdate, widget, style) }
        SourceChip("右对齐", rightSelected, Modifier.weight(1f), onClick = rightAlignAction)
    }
}
