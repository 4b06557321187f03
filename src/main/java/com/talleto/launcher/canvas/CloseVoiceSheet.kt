/*
 * A no-argument callback that sets the shared voice-sheet flag to false.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

class CloseVoiceSheet(
    private val voiceSheetOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        voiceSheetOpen.value = false
    }
}
