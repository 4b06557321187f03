package com.talleto.launcher.data

/** Widgets whose colours count as the accent when deriving a palette. */
internal object AccentWidgetFilter : (WidgetData) -> Boolean {
    /**
     * Only buttons and shapes qualify; every other widget type is ignored.
     */
    override fun invoke(w: WidgetData): Boolean =
        w.type == WidgetType.BUTTON || w.type == WidgetType.SHAPE
}
