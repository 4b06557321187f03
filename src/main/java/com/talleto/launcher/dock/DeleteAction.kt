/*
 * Wraps onDelete as a no-argument click handler and adds no behaviour of its own.
 */
package com.talleto.launcher.dock

internal class DeleteAction(
    private val onDelete: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDelete()
    }
}
