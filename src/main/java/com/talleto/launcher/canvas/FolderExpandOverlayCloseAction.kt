/*
 * Calls the stored close callback when the action is invoked.
 */
package com.talleto.launcher.canvas

private class FolderExpandOverlayCloseAction(
    private val onClose: () -> Unit
) : () -> Unit {
    override fun invoke() = onClose()
}
