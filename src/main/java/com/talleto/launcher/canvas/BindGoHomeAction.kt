/*
 * When invoked, passes the callback the launcher binding built for "GO_HOME".
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.GestureBinding

internal class BindGoHomeAction(private val onBind: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        onBind(GestureBinding.launcher("GO_HOME"))
    }
}
