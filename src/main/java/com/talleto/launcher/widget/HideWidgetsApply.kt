/*
 * Passes anim's current value to onApply, reading it at call time rather than at construction.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState

internal class HideWidgetsApply(
    private val onApply: (Boolean) -> Unit,
    private val anim: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onApply(anim.value)
    }
}
