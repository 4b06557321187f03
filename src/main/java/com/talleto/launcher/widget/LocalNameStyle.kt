/*
 * Transform that sets bgImageLocalName and clears bgImageTint, leaving other fields as they were.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal fun LocalNameStyle(fileName: String): (WidgetStyle) -> WidgetStyle = {
    it.copy(bgImageLocalName = fileName, bgImageTint = null)
}
