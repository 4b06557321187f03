/*
 * Maps a mode code to a style in which only that mode's background field stays set; an existing
 * color or gradient is kept, and defaults fill in when none exists.
 */
package com.talleto.launcher.dock

import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle

internal class BgModeStyleFunction(
    private val mode: String,
) : (WidgetStyle) -> WidgetStyle {
    override fun invoke(s: WidgetStyle): WidgetStyle {
        // Any code other than NONE, COLOR or GRADIENT, such as IMAGE, keeps bgImage and clears the
        // color and gradient.
        return when (mode) {
            "NONE" -> s.copy(bgColor = null, gradient = null, bgImage = null)
            "COLOR" -> s.copy(bgColor = s.bgColor ?: 0xD91E232B, gradient = null, bgImage = null)
            "GRADIENT" -> s.copy(
                bgColor = null,
                gradient = s.gradient ?: GradientSpec(
                    "LINEAR",
                    0xFF2A6BD6,
                    0xFF9DC1FF,
                ),
                bgImage = null,
            )
            else -> s.copy(bgColor = null, gradient = null)
        }
    }
}
