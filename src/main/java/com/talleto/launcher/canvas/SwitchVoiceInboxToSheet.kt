/*
 * A no-argument callback that closes the voice inbox first, then opens the voice sheet.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

class SwitchVoiceInboxToSheet(
    private val voiceInboxOpen: MutableState<Boolean>,
    private val voiceSheetOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        voiceInboxOpen.value = false
        voiceSheetOpen.value = true
    }
}
