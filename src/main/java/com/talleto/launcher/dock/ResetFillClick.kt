/*
 * Click action that passes the shared ResetFillStyle object to updateStyle, which nulls bgImage
 * and keeps bgImageFill.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

internal class ResetFillClick(
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
    private val style: com.talleto.launcher.data.WidgetStyle
) : Function0<Unit> {
    override fun invoke(): Unit = updateStyle(onUpdate, bar, style, ResetFillStyle)
}
