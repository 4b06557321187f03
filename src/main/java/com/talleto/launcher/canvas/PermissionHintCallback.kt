/*
 * A Boolean callback that ignores its argument and does nothing.
 */
package com.talleto.launcher.canvas

internal object PermissionHintCallback : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
    }
}
