/*
 * Style transform that sets borderWidth to the pixel value given at construction, with no clamping
 * here.
 */
package com.talleto.launcher.dock

internal class PxStyle(
    private val px: Float
) : Function1<com.talleto.launcher.data.WidgetStyle, com.talleto.launcher.data.WidgetStyle> {
    override fun invoke(s: com.talleto.launcher.data.WidgetStyle): com.talleto.launcher.data.WidgetStyle =
        s.copy(borderWidth = px)
}
