/*
 * Wraps onEditEvent as a function object, and each invocation calls it once.
 */
package com.talleto.launcher.canvas

private class EditEventForwarder(
    private val onEditEvent: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onEditEvent()
    }
}
