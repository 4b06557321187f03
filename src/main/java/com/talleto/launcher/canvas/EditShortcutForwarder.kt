/*
 * Wraps onEdit as a function object, and each invocation calls it once.
 */
package com.talleto.launcher.canvas

private class EditShortcutForwarder(
    private val onEdit: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onEdit()
    }
}
