/*
 * Returns a plain, unremembered callback that passes FillStyle(fill) with onStyle and style to
 * appearancePageUpdate.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal fun FillStyleUpdate(fill: String, onStyle: (WidgetStyle) -> Unit, style: WidgetStyle): () -> Unit = { appearancePageUpdate(onStyle, style, FillStyle(fill)) }
