package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Rect

/** Empty default `(Int, Rect) -> Unit` callback of SettingsSheet. */
internal object SettingsSheetRectAction : (Int, Rect) -> Unit {
    /**
     * Stateless singleton; both the index and the rect are ignored.
     */
    override fun invoke(p1: Int, p2: Rect) {}
}
