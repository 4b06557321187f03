package com.talleto.launcher.widget

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** 信号关闭：信号格 + 斜杠。 */
internal val BuiltinIconSignalOff: DrawScope.(Color) -> Unit = { c ->
    drawSignalBars(c)
    drawOffSlash(c)
}
