/*
 * Click handler that sets horizontal to true on a copy of the captured bar and passes it to
 * onUpdate.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

internal class SetHorizontalAction(
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
) : () -> Unit {
    override fun invoke() {
        onUpdate(bar.copy(horizontal = true))
    }
}
