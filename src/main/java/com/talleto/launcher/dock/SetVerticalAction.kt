/*
 * Counterpart of SetHorizontalAction that sets horizontal to false on a copy and reports it.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

internal class SetVerticalAction(
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
) : () -> Unit {
    override fun invoke() {
        onUpdate(bar.copy(horizontal = false))
    }
}
