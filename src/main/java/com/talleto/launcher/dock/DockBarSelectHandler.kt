/*
 * Binds one dock bar to a select callback, giving a no-argument action that passes only the bar's
 * id.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

private class DockBarSelectHandler(
    private val onBarSelect: (String) -> Unit,
    private val bar: DockBarData,
) : () -> Unit {
    override fun invoke() {
        onBarSelect(bar.id)
    }
}
