/*
 * Click handler for one background mode that builds a BgModeStyleFunction for that mode and hands
 * it, with onUpdate, bar and style, to updateStyle.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetStyle

internal class BgModeAction(
    private val mode: String,
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
    private val style: WidgetStyle,
) : () -> Unit {
    override fun invoke() {
        updateStyle(onUpdate, bar, style, BgModeStyleFunction(mode))
    }
}
