/*
 * A no-argument callback that sets the shared voice-inbox flag to true.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

class OpenVoiceInbox(
    private val voiceInboxOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        voiceInboxOpen.value = true
    }
}
