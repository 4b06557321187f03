/*
 * Turns each received Float into a dockBarGlassBorderAlpha style change, passed on through
 * updateStyle together with the bar and callback.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetStyle

private class DockBarValueListener(
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
    private val style: WidgetStyle
) : (Float) -> Unit {
    /**
     * The Float is copied in unchanged, and no range check happens here.
     */
    override fun invoke(it: Float) =
        updateStyle(onUpdate, bar, style) { s -> s.copy(dockBarGlassBorderAlpha = it) }
}
