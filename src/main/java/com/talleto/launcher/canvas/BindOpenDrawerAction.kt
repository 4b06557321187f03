/*
 * When invoked, passes the callback the launcher binding built for "OPEN_DRAWER".
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.GestureBinding

internal class BindOpenDrawerAction(private val onBind: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        onBind(GestureBinding.launcher("OPEN_DRAWER"))
    }
}
