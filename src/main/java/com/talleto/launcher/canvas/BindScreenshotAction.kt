/*
 * When invoked, passes the callback the launcher binding built for "SCREENSHOT".
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.GestureBinding

internal class BindScreenshotAction(private val onBind: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        onBind(GestureBinding.launcher("SCREENSHOT"))
    }
}
