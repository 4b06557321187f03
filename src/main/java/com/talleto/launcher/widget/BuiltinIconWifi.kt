package com.talleto.launcher.widget

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object BuiltinIconWifi : (DrawScope, Color) -> Unit {
    /**
     * Draws only the shared symbol, the same one BuiltinIconWifiOff draws.
     */
    override fun invoke(d: DrawScope, color: Color) { d.drawWifiSymbol(color) }
}
