package com.talleto.launcher.widget

import com.talleto.launcher.data.GradientSpec
import com.talleto.launcher.data.WidgetStyle

/**
 * Background mode chip handler of the appearance page.
 *
 * Reports the image tab override first, then resets the background fields
 * that do not belong to the chosen mode.
 */
@Suppress("unused")
internal class AppearanceModeUpdate(
    private val mode: String,
    private val onBgTabOverride: (String?) -> Unit,
    private val onStyle: (WidgetStyle) -> Unit,
    private val style: WidgetStyle,
) : (() -> Unit) {
    override fun invoke() {
        // Only IMAGE sets a tab override; every other mode clears it with null.
        onBgTabOverride(if (mode == "IMAGE") "IMAGE" else null)
        // COLOR and GRADIENT keep an existing value and use a default only when it is null. Any
        // mode not listed keeps the overlay.
        appearancePageUpdate(onStyle, style) { s ->
            when (mode) {
                "COLOR" -> s.copy(bgColor = s.bgColor ?: 0xCC1C2230, gradient = null, overlay = null)
                "GRADIENT" -> s.copy(bgColor = null, gradient = s.gradient ?: GradientSpec("LINEAR", 0xFF2A6BD6, 0xFF9DC1FF), overlay = null)
                "NONE" -> s.copy(bgColor = null, gradient = null, overlay = null)
                else -> s.copy(bgColor = null, gradient = null)
            }
        }
    }
}
