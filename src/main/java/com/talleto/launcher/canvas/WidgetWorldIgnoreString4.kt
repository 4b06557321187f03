/*
 * Accepts any id string and returns Unit with no side effect.
 */
package com.talleto.launcher.canvas

object WidgetWorldIgnoreString4 : (String) -> Unit {
    override fun invoke(id: String) = Unit
}
