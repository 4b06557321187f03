/*
 * Callback that takes a Long? and hands updateStyle a transform writing it into shadowColor,
 * leaving the other style fields unchanged.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetStyle

internal class LongStyleUpdater(
    private val onUpdate: (DockBarData) -> Unit, private val bar: DockBarData, private val style: WidgetStyle
) : (Long?) -> Unit {
    override fun invoke(l: Long?) = updateStyle(onUpdate, bar, style) { it.copy(shadowColor = l!!) }
}
