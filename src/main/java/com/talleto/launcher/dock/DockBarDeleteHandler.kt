/*
 * Binds one dock bar to a delete callback, giving a no-argument action that passes that whole bar.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

private class DockBarDeleteHandler(
    private val onBarDelete: (DockBarData) -> Unit,
    private val bar: DockBarData,
) : () -> Unit {
    override fun invoke() {
        onBarDelete(bar)
    }
}
