/*
 * Click action for one fill chip that sets bgImageFill to the chip's fill string through
 * updateStyle.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

internal class FillChipClick(
    private val fill: String,
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
    private val style: com.talleto.launcher.data.WidgetStyle
) : Function0<Unit> {
    override fun invoke(): Unit = updateStyle(onUpdate, bar, style) { it.copy(bgImageFill = fill) }
}
