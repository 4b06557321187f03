/*
 * Accepts a name string and discards it, doing nothing.
 */
package com.talleto.launcher.canvas

internal object DockFolderBubbleIgnoreNameA : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
