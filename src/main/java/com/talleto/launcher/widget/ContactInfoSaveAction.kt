/*
 * Wraps onSave as a no-argument function object that simply calls it.
 */
package com.talleto.launcher.widget

internal class ContactInfoSaveAction(
    private val onSave: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSave()
    }
}
