/*
 * Picker-result callback that does nothing for a null file name and otherwise passes
 * FileNameStyle(name) with onStyle and style to appearancePageUpdate. It is not remembered, so
 * each call returns a new lambda.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal fun FileNameStyleUpdate(onStyle: (WidgetStyle) -> Unit, style: WidgetStyle): (String?) -> Unit = { fileName ->
    fileName?.let { appearancePageUpdate(onStyle, style, FileNameStyle(it)) }; Unit
}
