/*
 * Turns each received Boolean into a dockBarCenterHover style change, passed on through
 * updateStyle together with the bar and callback.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetStyle

private class DockBarBoolListener(
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
    private val style: WidgetStyle
) : (Boolean) -> Unit {
    /**
     * Only dockBarCenterHover differs in the copy; every other field keeps its value from the
     * style given.
     */
    override fun invoke(it: Boolean) =
        updateStyle(onUpdate, bar, style) { s -> s.copy(dockBarCenterHover = it) }
}
