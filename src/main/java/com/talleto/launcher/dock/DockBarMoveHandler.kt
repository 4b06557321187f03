/*
 * Adapts a move callback by adding this bar's id first, so (x, y) arrives as (barId, x, y).
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

private class DockBarMoveHandler(
    private val onBarMove: (String, Float, Float) -> Unit,
    private val bar: DockBarData,
) : (Float, Float) -> Unit {
    override fun invoke(x: Float, y: Float) {
        onBarMove(bar.id, x, y)
    }
}
