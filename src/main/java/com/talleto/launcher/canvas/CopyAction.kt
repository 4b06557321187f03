/*
 * Wraps a copy callback as a reusable () -> Unit action object.
 */
package com.talleto.launcher.canvas

internal class CopyAction(
    private val onCopy: () -> Unit,
) : () -> Unit {
    override fun invoke() = onCopy()
}
