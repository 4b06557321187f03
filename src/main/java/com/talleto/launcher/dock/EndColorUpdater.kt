package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle

internal class EndColorUpdater(
    private val grad: GradientSpec, private val onUpdate: (DockBarData) -> Unit, private val bar: DockBarData,
    private val style: WidgetStyle
) : (Long?) -> Unit {
    /**
     * A null colour is not checked here; EndColorStyle keeps the end colour for it.
     */
    override fun invoke(l: Long?) = updateStyle(onUpdate, bar, style, EndColorStyle(grad, l))
}
