/*
 * Switch handler that wraps the new checked state in FlagStyleUpdate, so turning the switch on or
 * off sets bgImageBlur through updateStyle.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

internal class FlagToggle(
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
    private val style: com.talleto.launcher.data.WidgetStyle
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        updateStyle(
            onUpdate,
            bar,
            style,
            com.talleto.launcher.dock.FlagStyleUpdate(checked)
        )
    }
}
