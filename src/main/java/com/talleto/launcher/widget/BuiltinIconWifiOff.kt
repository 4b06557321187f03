/*
 * Draws the Wi-Fi symbol, then the shared off slash, so the slash is painted over the symbol.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object BuiltinIconWifiOff : (DrawScope, Color) -> Unit {
    override fun invoke(d: DrawScope, color: Color) {
        d.drawWifiSymbol(color)
        d.drawOffSlash(color)
    }

}
