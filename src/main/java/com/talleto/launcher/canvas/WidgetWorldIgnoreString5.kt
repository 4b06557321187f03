/*
 * A shared singleton handler that discards whatever id it receives.
 */
package com.talleto.launcher.canvas

object WidgetWorldIgnoreString5 : (String) -> Unit {
    override fun invoke(id: String) = Unit
}
