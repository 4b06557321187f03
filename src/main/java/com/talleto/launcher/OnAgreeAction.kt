/*
 * Wraps the onAgree callback as a function object that passes each call straight through.
 */
package com.talleto.launcher

private class OnAgreeAction(
    private val onAgree: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onAgree()
    }
}
