/*
 * Function object that sets the shared page state to 1 on every invocation.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState

private class SetPage1(
    private val pageDelegate: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        pageDelegate.value = 1
    }
}
