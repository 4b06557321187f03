/*
 * Binds one state holder so setEventEditTrigger can be passed as a (String) -> Unit callback.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/** Selects a trigger for editing. */
internal class SetEventEditTrigger(
    private val eventEditTrigger: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(trigger: String) {
        setEventEditTrigger(eventEditTrigger, trigger)
    }
}
