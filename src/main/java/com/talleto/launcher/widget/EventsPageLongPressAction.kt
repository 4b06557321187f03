/*
 * Invoking it calls onEditEvent with the fixed key "LONG_PRESS".
 */
package com.talleto.launcher.widget

private class EventsPageLongPressAction(private val onEditEvent: (String?) -> Unit) : () -> Unit {
    override fun invoke() {
        onEditEvent("LONG_PRESS")
    }
}
