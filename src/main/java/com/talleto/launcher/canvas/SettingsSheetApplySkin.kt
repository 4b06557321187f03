/*
 * Adapts the skin callback into a no-argument function object that simply forwards to it.
 */
package com.talleto.launcher.canvas

class SettingsSheetApplySkin(
    private val onApplySkin: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onApplySkin()
    }
}
