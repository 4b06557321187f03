package com.talleto.launcher.canvas

import com.talleto.launcher.data.WidgetData

// Orders widgets so that the selected one comes last (false sorts before true).
internal class WidgetSelectedFirstComparator<T>(
    private val selectedId: String?,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Throws ClassCastException if either element is not a WidgetData.
        val widgetA = a as WidgetData
        val widgetB = b as WidgetData
        // Returns 0 unless exactly one id matches, so other widgets compare equal.
        return compareValues(widgetA.id == selectedId, widgetB.id == selectedId)
    }
}
