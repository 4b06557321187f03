/*
 * Calls the stored edit-folder callback when the action is invoked.
 */
package com.talleto.launcher.canvas

private class FolderExpandOverlayEditAction(
    private val onEditFolder: () -> Unit
) : () -> Unit {
    override fun invoke() = onEditFolder()
}
