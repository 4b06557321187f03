/*
 * Wraps onDelete as a function object, and each invocation calls it once.
 */
package com.talleto.launcher.canvas

private class DeleteShortcutForwarder(
    private val onDelete: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDelete()
    }
}
