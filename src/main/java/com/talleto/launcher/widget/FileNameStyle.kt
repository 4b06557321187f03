/*
 * Transform that sets bgImageFileName and nulls bgImageUri and bgImageSource, so the file name is
 * the only one of these three left set.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal fun FileNameStyle(fileName: String): (WidgetStyle) -> WidgetStyle = {
    it.copy(bgImageUri = null, bgImageSource = null, bgImageFileName = fileName)
}
