/*
 * Defines the trigger id strings and their Chinese labels. Unknown ids are labelled as a single
 * tap, which matches the tap fallback in WidgetEvents.
 */
package com.talleto.launcher.data

/**
 * 积木事件触发类型。
 */
object WidgetTrigger {
    const val TAP = "TAP"
    const val DOUBLE_TAP = "DOUBLE_TAP"
    const val LONG_PRESS = "LONG_PRESS"

    /** 触发的中文名。 */
    fun displayName(trigger: String): String = when (trigger) {
        DOUBLE_TAP -> "双击"
        LONG_PRESS -> "长按"
        else -> "单击"
    }
}
