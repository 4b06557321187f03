package com.talleto.launcher.dock

/**
 * Discards the current style and returns s in full.
 */
internal class ConstantStyle(
    private val s: com.talleto.launcher.data.WidgetStyle
) : Function1<com.talleto.launcher.data.WidgetStyle, com.talleto.launcher.data.WidgetStyle> {
    override fun invoke(ignored: com.talleto.launcher.data.WidgetStyle): com.talleto.launcher.data.WidgetStyle = s
}
