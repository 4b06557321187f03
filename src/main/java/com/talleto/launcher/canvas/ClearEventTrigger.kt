/*
 * Turns setEventEditTrigger with null into a no-argument callback that clears the shared trigger
 * state.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/** 清事件触发（属性面板调用）。 */
internal class ClearEventTrigger(
    private val eventEditTrigger: MutableState<String?>,
) : () -> Unit {
    override fun invoke() = setEventEditTrigger(eventEditTrigger, null)
}
