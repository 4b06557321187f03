/*
 * Adapts a resize callback by adding this bar's id before the four edges, so (left, top, right,
 * bottom) arrives as (barId, left, top, right, bottom).
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

private class DockBarResizeHandler(
    private val onBarResize: (String, Float, Float, Float, Float) -> Unit,
    private val bar: DockBarData,
) : (Float, Float, Float, Float) -> Unit {
    override fun invoke(left: Float, top: Float, right: Float, bottom: Float) {
        onBarResize(bar.id, left, top, right, bottom)
    }
}
