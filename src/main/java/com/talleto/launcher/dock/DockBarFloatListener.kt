/*
 * Turns each received Float into a dockBarElevation style change, passed on through updateStyle
 * together with the bar and callback.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetStyle

private class DockBarFloatListener(
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
    private val style: WidgetStyle
) : (Float) -> Unit {
    /**
     * The Float is stored as is, with no clamping or unit conversion.
     */
    override fun invoke(it: Float) =
        updateStyle(onUpdate, bar, style) { s -> s.copy(dockBarElevation = it) }
}
