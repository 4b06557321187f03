package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

// Picking a preset writes the pattern id and goes back.
private class BgPatternPageIdAction(private val onStyle: (WidgetStyle) -> Unit, private val style: WidgetStyle, private val onBack: () -> Unit) : (String) -> Unit {
    override fun invoke(id: String) {
        // copy keeps every other style field; only bgPattern changes.
        onStyle(style.copy(bgPattern = id))
        onBack()
    }
}
