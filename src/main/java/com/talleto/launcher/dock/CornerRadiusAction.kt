/*
 * Stores the slider value as the bar's cornerRadius without unit conversion and reports the copy
 * to onUpdate.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.DockBarData

internal class CornerRadiusAction(
    private val onUpdate: (DockBarData) -> Unit,
    private val bar: DockBarData,
) : (Float) -> Unit {
    override fun invoke(dp: Float) {
        onUpdate(bar.copy(cornerRadius = dp))
    }
}
