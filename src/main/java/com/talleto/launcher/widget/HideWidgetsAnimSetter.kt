/*
 * Writes each Boolean it receives into the anim state, so Compose readers of that state recompose.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState

internal class HideWidgetsAnimSetter(
    private val anim: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        anim.value = value
    }
}
