package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

/**
 * Offset slider handler of the appearance page.
 *
 * Values strictly between -3 and 3 snap to zero.
 */
@Suppress("unused")
internal class AppearanceOffsetUpdate(
    private val onStyle: (WidgetStyle) -> Unit,
    private val style: WidgetStyle,
) : ((Float) -> Unit) {
    override fun invoke(p1: Float) {

        // The open interval (-3, 3) snaps to 0, so 2.9 stores 0 while -3 and 3 are kept.
        appearancePageUpdate(onStyle, style) { s ->
            s.copy(offset = if (p1 > -3f && p1 < 3f) 0f else p1)
        }
    }
}
