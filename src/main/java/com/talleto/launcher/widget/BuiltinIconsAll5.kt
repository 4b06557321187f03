package com.talleto.launcher.widget

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object BuiltinIconsAll5 : (DrawScope, Color) -> Unit {
    /**
     * Draws only the shared symbol, the same one BuiltinIconsAll6 draws.
     */
    override fun invoke(d: DrawScope, color: Color) { d.drawWifiSymbol(color) }
}
