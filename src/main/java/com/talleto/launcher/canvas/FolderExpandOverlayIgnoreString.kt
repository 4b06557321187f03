/*
 * Accepts a string and discards it, doing nothing.
 */
package com.talleto.launcher.canvas

private object FolderExpandOverlayIgnoreString : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
