/*
 * A no-argument callback that sets the shared voice-inbox flag to false.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

class CloseVoiceInbox(
    private val voiceInboxOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        voiceInboxOpen.value = false
    }
}
