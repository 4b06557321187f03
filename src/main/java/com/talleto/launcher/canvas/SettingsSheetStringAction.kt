package com.talleto.launcher.canvas

/** Empty default `(String) -> Unit` callback of SettingsSheet. */
internal object SettingsSheetStringAction : (String) -> Unit {
    /**
     * Stateless singleton, so every default use shares one instance and ignores the status.
     */
    override fun invoke(status: String) {}
}
