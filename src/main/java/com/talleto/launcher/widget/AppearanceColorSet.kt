package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

// A null color falls back to opaque white.
internal class AppearanceColorSet(private val c: Long?) : (WidgetStyle) -> WidgetStyle {
    /**
     * Long keeps the full 32-bit ARGB value 0xFFFFFFFF positive.
     */
    override fun invoke(s: WidgetStyle) = s.copy(itemIconContainerHex = c ?: 0xFFFFFFFFL)
}
