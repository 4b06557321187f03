/*
 * Function object that sets the shared page state to 5 on every invocation.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState

private class SetPage5(
    private val pageDelegate: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        pageDelegate.value = 5
    }
}
