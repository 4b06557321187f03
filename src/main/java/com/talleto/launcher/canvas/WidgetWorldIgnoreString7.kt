/*
 * Ignores its id argument and fits wherever a (String) -> Unit is expected.
 */
package com.talleto.launcher.canvas

object WidgetWorldIgnoreString7 : (String) -> Unit {
    override fun invoke(id: String) = Unit
}
