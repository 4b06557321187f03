/*
 * Returns the fixed string "ROUNDED" every time it is invoked, as a default value.
 */
package com.talleto.launcher.widget

internal object LocalIconMaskDefault : () -> String {
    override fun invoke(): String = "ROUNDED"
}
