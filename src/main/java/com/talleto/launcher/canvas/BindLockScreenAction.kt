/*
 * When invoked, passes the callback the launcher binding built for "LOCK_SCREEN".
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.GestureBinding

internal class BindLockScreenAction(private val onBind: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        onBind(GestureBinding.launcher("LOCK_SCREEN"))
    }
}
