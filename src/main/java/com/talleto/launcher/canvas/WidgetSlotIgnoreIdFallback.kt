/*
 * Another id callback with an empty body, so calls have no effect.
 */
package com.talleto.launcher.canvas

private object WidgetSlotIgnoreIdFallback : (String) -> Unit {
    override fun invoke(id: String) {}
}
