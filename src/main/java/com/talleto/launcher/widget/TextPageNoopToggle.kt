/*
 * Boolean callback that ignores its argument and does nothing when called.
 */
package com.talleto.launcher.widget

internal object TextPageNoopToggle : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // noop
    }
}
