/*
 * Callback that takes a full WidgetStyle and wraps it in ConstantStyle before handing it to
 * updateStyle, so the transform returns s whatever style it receives.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.WidgetStyle

/** Replace the whole bar style. */
internal class WholeStyleUpdater(
    private val onUpdate: (DockBarData) -> Unit, private val bar: DockBarData,
    private val style: WidgetStyle
) : (WidgetStyle) -> Unit {
    override fun invoke(s: WidgetStyle) = updateStyle(onUpdate, bar, style, ConstantStyle(s))
}
