/*
 * Returns a transform that copies a style with bgImageFileName set to null and every other field
 * unchanged.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.data.WidgetStyle

internal fun ClearFileNameStyle(): (WidgetStyle) -> WidgetStyle = { it.copy(bgImageFileName = null) }
