package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

// Picking a built-in icon also drops the other foreground source.
private class FgBuiltinPageIdAction(private val onStyle: (WidgetStyle) -> Unit, private val style: WidgetStyle, private val onBack: () -> Unit) : (String) -> Unit {
    override fun invoke(id: String) {
        onStyle(style.copy(fgImage = null, fgBuiltin = id))
        // Back runs after every pick, even when id equals the current fgBuiltin.
        onBack()
    }
}
