/*
 * Forwards a tap on a shape child to the host and ignores the tap position.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.geometry.Offset

import com.talleto.launcher.data.WidgetData

internal class ShapeChildItemTap(private val host: ShapeChildHost, private val child: WidgetData) : (Offset) -> Unit {
    override fun invoke(off: Offset) = host.onTap(child)
}
