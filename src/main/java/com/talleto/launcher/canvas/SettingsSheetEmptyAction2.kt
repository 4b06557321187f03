package com.talleto.launcher.canvas

/** Empty default `() -> Unit` callback of SettingsSheet. */
internal object SettingsSheetEmptyAction2 : () -> Unit {
    /**
     * Stateless singleton; every default use shares this instance and does nothing.
     */
    override fun invoke() {}
}
