/*
 * Style transform that sets bgImageBlur to the flag given at construction and copies every other
 * field.
 */
package com.talleto.launcher.dock

internal class FlagStyleUpdate(
    private val v: Boolean
) : Function1<com.talleto.launcher.data.WidgetStyle, com.talleto.launcher.data.WidgetStyle> {
    override fun invoke(it: com.talleto.launcher.data.WidgetStyle): com.talleto.launcher.data.WidgetStyle =
        it.copy(bgImageBlur = v)
}
