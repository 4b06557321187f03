/*
 * Invoking it calls onEditEvent with the fixed key "DOUBLE_TAP".
 */
package com.talleto.launcher.widget

private class EventsPageDoubleTapAction(private val onEditEvent: (String?) -> Unit) : () -> Unit {
    override fun invoke() {
        onEditEvent("DOUBLE_TAP")
    }
}
