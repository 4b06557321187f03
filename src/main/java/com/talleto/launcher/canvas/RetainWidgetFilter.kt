/*
 * Keeps widgets whose bounds overlap the retain rectangle between its top-left and bottom-right
 * world corners.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

import com.talleto.launcher.data.WidgetData

internal class RetainWidgetFilter(
    private val rtl: Offset,
    private val rbr: Offset
) : (WidgetData) -> Boolean {
    override fun invoke(widget: WidgetData): Boolean = CullTargetsProvider.hit(rtl.x, rtl.y, rbr.x, rbr.y, widget)
}
