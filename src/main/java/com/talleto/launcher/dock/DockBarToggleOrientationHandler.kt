/*
 * Binds one dock bar to an orientation-toggle callback, giving a no-argument action that passes
 * only the bar's id.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

private class DockBarToggleOrientationHandler(
    private val onToggleOrientation: (String) -> Unit,
    private val bar: DockBarData,
) : () -> Unit {
    override fun invoke() {
        onToggleOrientation(bar.id)
    }
}
