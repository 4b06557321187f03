/*
 * Transform that copies the style with bgImageTiled set to v.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal fun TiledStyle(v: Boolean): (WidgetStyle) -> WidgetStyle = { it.copy(bgImageTiled = v) }
