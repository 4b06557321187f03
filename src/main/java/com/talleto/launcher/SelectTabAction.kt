/*
 * Writes its fixed index into the shared tab state; the index is not checked against any range.
 */
package com.talleto.launcher

import androidx.compose.runtime.MutableState

private class SelectTabAction(
    private val index: Int,
    private val tab: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        tab.value = index
    }
}
