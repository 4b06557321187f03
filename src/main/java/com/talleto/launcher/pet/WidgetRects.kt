/*
 * Default widget-rectangle provider: always returns an empty list of named rectangles.
 */
package com.talleto.launcher.pet

import androidx.compose.ui.geometry.Rect

/** 默认：没有 widget 矩形，返回空表。 */
internal object WidgetRects : () -> List<Pair<String, Rect>> {
    override fun invoke(): List<Pair<String, Rect>> = emptyList()
}
