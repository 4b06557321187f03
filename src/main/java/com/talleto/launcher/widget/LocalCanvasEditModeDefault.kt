/*
 * Returns false every time it is invoked, as a fixed default value.
 */
package com.talleto.launcher.widget

internal object LocalCanvasEditModeDefault : () -> Boolean {
    override fun invoke(): Boolean = false
}
