/*
 * Function object whose every invocation forwards directly to the stored onDelete callback.
 */
package com.talleto.launcher.widget

private class DeleteAction(
    private val onDelete: () -> Unit,
) : () -> Unit {
    override fun invoke() = onDelete()
}
