/*
 * Turns a nullable colour pick into a LongColorStyle transform, which sets borderColor, and hands
 * it to updateStyle.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

internal class ColorApply(
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
    private val style: com.talleto.launcher.data.WidgetStyle
) : Function1<Long?, Unit> {
    override fun invoke(color: Long?) {
        // A null colour is passed on unchanged, and LongColorStyle picks the fallback.
        updateStyle(
            onUpdate,
            bar,
            style,
            com.talleto.launcher.dock.LongColorStyle(color)
        )
    }
}
