/*
 * When invoked, passes the callback the plain string "none", not a launcher binding.
 */
package com.talleto.launcher.canvas

internal class BindNoneAction(private val onBind: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        onBind("none")
    }
}
