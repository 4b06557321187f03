/*
 * Holds at most one action per trigger. actionFor reads a slot, and withTrigger returns a copy
 * with one slot replaced.
 */
package com.talleto.launcher.data

/**
 * 积木事件 —— 每条触发(单击/双击/长按)各绑一个 [WidgetAction]。
 */
data class WidgetEvents(
    val tap: WidgetAction? = null,
    val doubleTap: WidgetAction? = null,
    val longPress: WidgetAction? = null,
) {
    /**
     * Any trigger other than DOUBLE_TAP or LONG_PRESS, unknown strings included, maps to the tap
     * slot, both here and in withTrigger.
     */
    fun actionFor(trigger: String): WidgetAction? = when (trigger) {
        WidgetTrigger.DOUBLE_TAP -> doubleTap
        WidgetTrigger.LONG_PRESS -> longPress
        else -> tap
    }

    fun withTrigger(trigger: String, action: WidgetAction?): WidgetEvents = when (trigger) {
        WidgetTrigger.DOUBLE_TAP -> copy(doubleTap = action)
        WidgetTrigger.LONG_PRESS -> copy(longPress = action)
        else -> copy(tap = action)
    }
}
