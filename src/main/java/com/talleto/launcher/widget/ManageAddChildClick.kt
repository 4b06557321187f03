/*
 * Wraps onAddChild as a no-argument click handler that only forwards the call.
 */
package com.talleto.launcher.widget

internal class ManageAddChildClick(
    private val onAddChild: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAddChild()
    }
}
