package com.talleto.launcher.widget

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

internal object BuiltinIconsAll6 : (DrawScope, Color) -> Unit {
    override fun invoke(d: DrawScope, color: Color) {
        drawWifiSymbol(d, color)
        // The slash comes after the symbol so it paints on top.
        drawOffSlash(d, color)
    }

}
