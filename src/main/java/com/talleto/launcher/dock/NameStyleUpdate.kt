/*
 * Style transform that writes newName into bgImage, so a picked name replaces any earlier
 * background image.
 */
package com.talleto.launcher.dock

internal class NameStyleUpdate(
    private val newName: String
) : Function1<com.talleto.launcher.data.WidgetStyle, com.talleto.launcher.data.WidgetStyle> {
    override fun invoke(it: com.talleto.launcher.data.WidgetStyle): com.talleto.launcher.data.WidgetStyle =
        it.copy(bgImage = newName)
}
