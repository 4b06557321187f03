/*
 * Stateless transform held as a single object that sets bgImage to null and keeps every other
 * field.
 */
package com.talleto.launcher.dock

internal object ResetFillStyle : Function1<com.talleto.launcher.data.WidgetStyle, com.talleto.launcher.data.WidgetStyle> {
    override fun invoke(it: com.talleto.launcher.data.WidgetStyle): com.talleto.launcher.data.WidgetStyle =
        it.copy(bgImage = null)
}
