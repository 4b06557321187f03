/*
 * Click handler that passes the captured preset's id to the theme callback on each invocation.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.ThemePreset

class SettingsSheetApplyTheme(
    private val onApplyTheme: (String) -> Unit,
    private val preset: ThemePreset,
) : () -> Unit {
    override fun invoke() {
        onApplyTheme(preset.id)
    }
}
