/*
 * No-argument function object whose only work is calling the given onSave.
 */
package com.talleto.launcher.widget

internal class ContactPhoneSaveAction(
    private val onSave: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSave()
    }
}
