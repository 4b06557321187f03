package com.talleto.launcher.widget

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** 热点关闭：热点图形 + 斜杠。 */
internal val BuiltinIconHotspotOff: DrawScope.(Color) -> Unit = { c ->
    drawHotspotSymbol(c)
    drawOffSlash(c)
}
