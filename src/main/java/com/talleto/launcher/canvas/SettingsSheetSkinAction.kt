package com.talleto.launcher.canvas

import com.talleto.launcher.data.SkinInfo

/** Empty default `(SkinInfo) -> Unit` callback of SettingsSheet. */
internal object SettingsSheetSkinAction : (SkinInfo) -> Unit {
    /**
     * Stateless singleton; the skin passed in is ignored and nothing changes.
     */
    override fun invoke(p1: SkinInfo) {}
}
