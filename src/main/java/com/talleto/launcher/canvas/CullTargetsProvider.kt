/*
 * Works out which widgets to show and which to keep. It maps two screen-space rectangles around
 * the viewport into world coordinates and tests each widget's bounds against them. It takes no
 * arguments and reads the viewport state, so a snapshot observer can run it again whenever that
 * state changes.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

import com.talleto.launcher.data.WidgetData

internal class CullTargetsProvider(
    private val viewport: State<ViewportState>,
    private val screenW: Float,
    private val screenH: Float,
    private val screenCenter: Offset,
    private val widgets: List<WidgetData>
) : () -> CullTargets {
    override fun invoke(): CullTargets {
        val vp = viewport.value
        // Visible area: the screen plus half a screen on every side.
        val tl = screenToWorld(vp, Offset(-screenW * 0.50f, -screenH * 0.50f), screenCenter)
        val br = screenToWorld(vp, Offset(screenW * 1.50f, screenH * 1.50f), screenCenter)
        // Retain area: the screen plus a full screen on every side.
        val rtl = screenToWorld(vp, Offset(-screenW * 1.00f, -screenH * 1.00f), screenCenter)
        val rbr = screenToWorld(vp, Offset(screenW * 2.00f, screenH * 2.00f), screenCenter)
        return CullTargets(
            visible = widgets.asSequence().filter(VisibleWidgetFilter(tl, br)).map(VisibleIdMapper).toSet(),
            retain = widgets.asSequence().filter(RetainWidgetFilter(rtl, rbr)).map(RetainIdMapper).toSet()
        )
    }

    companion object {
        /**
         * Overlap test that includes the edges: a widget with x=100 and width=50 still hits an
         * area whose left edge is 150.
         */
        fun hit(left: Float, top: Float, right: Float, bottom: Float, w: WidgetData): Boolean =
            w.x + w.width >= left && w.x <= right && w.y + w.height >= top && w.y <= bottom
    }
}
