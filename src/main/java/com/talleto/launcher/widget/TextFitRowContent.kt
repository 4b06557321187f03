/*
 * Shows three equal-width chips for the text fit mode: null means fixed size, and the others are
 * UNIFORM and STRETCH. Each chip's click handler applies its matching transform.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.data.WidgetStyle
import com.talleto.launcher.ui.SourceChip

internal class TextFitRowContent(
    private val style: WidgetStyle,
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        with(p1) {
            // A textFit value other than null, UNIFORM or STRETCH leaves every chip unselected.
            val selected = style.textFit == null
            // Handlers are remembered against style, onUpdate and widget, so a change to any of
            // them builds a fresh handler instead of reusing one that holds stale data.
            SourceChip(label = "固定大小", selected = selected, modifier = Modifier.weight(1f), onClick = remember(style, onUpdate, widget) { ClearTextFitUpdate(onUpdate, widget, style) })
            SourceChip(label = "等比缩放", selected = style.textFit == "UNIFORM", modifier = Modifier.weight(1f), onClick = remember(style, onUpdate, widget) { UniformTextFitUpdate(onUpdate, widget, style) })
            SourceChip(label = "拉伸填充", selected = style.textFit == "STRETCH", modifier = Modifier.weight(1f), onClick = remember(style, onUpdate, widget) { StretchTextFitUpdate(onUpdate, widget, style) })
        }
    }
}
