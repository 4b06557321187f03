/*
 * Function object that sets the shared page state to 4 on every invocation.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState

private class SetPage4(
    private val pageDelegate: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        pageDelegate.value = 4
    }
}
