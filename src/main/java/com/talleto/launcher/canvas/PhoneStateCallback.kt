/*
 * A Boolean callback that accepts a value and performs no action.
 */
package com.talleto.launcher.canvas

internal object PhoneStateCallback : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
    }
}
