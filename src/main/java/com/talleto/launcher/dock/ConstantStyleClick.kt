/*
 * Handles a click on a preset style by wrapping the clicked WidgetStyle in ConstantStyle and
 * passing it to updateStyle.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

internal class ConstantStyleClick(
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
    private val style: com.talleto.launcher.data.WidgetStyle
) : Function1<com.talleto.launcher.data.WidgetStyle, Unit> {
    override fun invoke(s: com.talleto.launcher.data.WidgetStyle) {
        // The clicked style s and the captured style are separate values, and both reach
        // updateStyle.
        updateStyle(
            onUpdate,
            bar,
            style,
            ConstantStyle(s)
        )
    }
}
