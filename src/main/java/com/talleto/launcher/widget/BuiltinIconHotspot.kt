package com.talleto.launcher.widget

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** 热点 (hotspot)。 */
internal val BuiltinIconHotspot: DrawScope.(Color) -> Unit = { c ->
    drawHotspotSymbol(c)
}
