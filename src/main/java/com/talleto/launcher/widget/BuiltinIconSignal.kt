/*
 * Draws the mobile signal glyph; all drawing is delegated to the shared drawSignalBars helper.
 */
package com.talleto.launcher.widget

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

// 移动信号
internal object BuiltinIconSignal : (DrawScope, Color) -> Unit {
    override fun invoke(d: DrawScope, color: Color) {
        d.drawSignalBars(color)
    }
}
