/*
 * An id callback with an empty body; invoking it changes nothing.
 */
package com.talleto.launcher.canvas

private object WidgetSlotIgnoreIdSecond : (String) -> Unit {
    override fun invoke(id: String) {}
}
