package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

/**
 * Empty onTap handler for [androidx.compose.foundation.gestures.detectTapGestures]; it only
 * consumes taps on the sheet.
 */
internal object SettingsSheetTapHandler : (Offset) -> Unit {
    /**
     * The offset is ignored; a tap changes no state.
     */
    override fun invoke(p1: Offset) {}
}
