/*
 * Picker-result callback that ignores null and otherwise passes LocalNameStyle(name) with onStyle
 * and style to appearancePageUpdate. It is built anew on each call.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal fun LocalNameStyleUpdate(onStyle: (WidgetStyle) -> Unit, style: WidgetStyle): (String?) -> Unit = { fileName ->
    fileName?.let { appearancePageUpdate(onStyle, style, LocalNameStyle(it)) }; Unit
}
