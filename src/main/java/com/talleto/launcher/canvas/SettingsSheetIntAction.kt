package com.talleto.launcher.canvas

/** Empty default `(Int?) -> Unit` callback of SettingsSheet. */
internal object SettingsSheetIntAction : (Int?) -> Unit {
    /**
     * Stateless singleton; the value is ignored, including null.
     */
    override fun invoke(p1: Int?) {}
}
