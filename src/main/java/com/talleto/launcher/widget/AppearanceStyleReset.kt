/*
 * Stateless transform that clears only bgImage and keeps every other style field.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal object AppearanceStyleReset : (WidgetStyle) -> WidgetStyle {
    override fun invoke(s: WidgetStyle) = s.copy(bgImage = null)
}
