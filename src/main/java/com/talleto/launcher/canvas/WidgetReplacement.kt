/*
 * Ignores its argument and always yields the widget given at construction, so every old field is
 * discarded.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.WidgetData

/** 属性面板改动后用新组件替换。 */
internal class WidgetReplacement(
    private val newWidget: WidgetData
) : (WidgetData) -> WidgetData {
    override fun invoke(it: WidgetData): WidgetData = newWidget
}
