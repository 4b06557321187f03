/*
 * Style transform that stores the given file name in bgImage and copies all other fields from the
 * input style.
 */
package com.talleto.launcher.dock

internal class NameFileStyle(
    private val fileName: String
) : Function1<com.talleto.launcher.data.WidgetStyle, com.talleto.launcher.data.WidgetStyle> {
    override fun invoke(it: com.talleto.launcher.data.WidgetStyle): com.talleto.launcher.data.WidgetStyle =
        it.copy(bgImage = fileName)
}
