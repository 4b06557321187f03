package com.talleto.launcher.dock

/**
 * Only borderColor changes; a null passed through from ColorApply takes the fallback.
 */
internal class LongColorStyle(
    private val c: Long?
) : Function1<com.talleto.launcher.data.WidgetStyle, com.talleto.launcher.data.WidgetStyle> {
    // A cleared colour falls back to opaque white.
    override fun invoke(it: com.talleto.launcher.data.WidgetStyle): com.talleto.launcher.data.WidgetStyle =
        it.copy(borderColor = c ?: 4294967295L)
}
