/*
 * Invoking it calls onEditEvent with the fixed key "TAP".
 */
package com.talleto.launcher.widget

private class EventsPageTapAction(private val onEditEvent: (String?) -> Unit) : () -> Unit {
    override fun invoke() {
        onEditEvent("TAP")
    }
}
