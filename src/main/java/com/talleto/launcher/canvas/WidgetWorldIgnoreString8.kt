/*
 * A stateless single-instance function object that drops its id and returns Unit.
 */
package com.talleto.launcher.canvas

object WidgetWorldIgnoreString8 : (String) -> Unit {
    override fun invoke(id: String) = Unit
}
