/*
 * Returns a transform that ignores the style it receives and always yields s.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal fun ConstantStyle(s: WidgetStyle): (WidgetStyle) -> WidgetStyle = { _ -> s }
