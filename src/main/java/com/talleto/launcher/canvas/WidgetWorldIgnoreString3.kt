/*
 * A no-op callback that accepts an id string and ignores it.
 */
package com.talleto.launcher.canvas

object WidgetWorldIgnoreString3 : (String) -> Unit {
    override fun invoke(id: String) = Unit
}
