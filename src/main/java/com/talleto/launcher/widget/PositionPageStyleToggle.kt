package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetData

/**
 * When pinning is turned on, a widget with no background gets a default colour and corner radius;
 * any existing background is kept.
 */
internal class PositionPageStyleToggle(
    private val onUpdate: (WidgetData) -> Unit,
    private val widget: WidgetData,
) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        val updated = if (it) {
            val style = widget.style
            // A widget without any background gets a default one
            val newStyle = if (style.bgColor == null && style.gradient == null && style.bgImageFileName == null) {
                style.copy(bgColor = 3642630955L, cornerRadius = 18f)
            } else {
                style
            }
            widget.copy(style = newStyle, pinned = true)
        } else {
            // Turning pinning off keeps the style, including a default background added when it
            // was turned on.
            widget.copy(pinned = false)
        }
        onUpdate(updated)
    }
}
