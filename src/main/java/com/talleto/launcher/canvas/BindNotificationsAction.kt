/*
 * When invoked, passes the callback the launcher binding built for "NOTIFICATIONS".
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.GestureBinding

internal class BindNotificationsAction(private val onBind: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        onBind(GestureBinding.launcher("NOTIFICATIONS"))
    }
}
