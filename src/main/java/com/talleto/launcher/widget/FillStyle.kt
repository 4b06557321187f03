/*
 * Transform that copies the style with bgImageFill set to the given fill.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal fun FillStyle(fill: String): (WidgetStyle) -> WidgetStyle = { s -> s.copy(bgImageFill = fill) }
