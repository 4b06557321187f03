/*
 * Binds one dock bar to a click callback, giving a no-argument action that passes that whole bar.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

private class DockBarClickHandler(
    private val onBarClick: (DockBarData) -> Unit,
    private val bar: DockBarData,
) : () -> Unit {
    override fun invoke() {
        onBarClick(bar)
    }
}
