/*
 * Function object that sets the shared page state to 3 on every invocation.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState

private class SetPage3(
    private val pageDelegate: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        pageDelegate.value = 3
    }
}
