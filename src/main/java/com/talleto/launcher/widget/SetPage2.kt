/*
 * Function object that sets the shared page state to 2 on every invocation.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState

private class SetPage2(
    private val pageDelegate: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        pageDelegate.value = 2
    }
}
