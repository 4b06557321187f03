/*
 * Keeps widgets whose bounds overlap the visible rectangle between its top-left and bottom-right
 * world corners.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

import com.talleto.launcher.data.WidgetData

internal class VisibleWidgetFilter(
    private val tl: Offset,
    private val br: Offset
) : (WidgetData) -> Boolean {
    override fun invoke(widget: WidgetData): Boolean = CullTargetsProvider.hit(tl.x, tl.y, br.x, br.y, widget)
}
