/*
 * Holds a Context so settings can be opened later from a plain () -> Unit callback.
 */
package com.talleto.launcher.canvas

import android.content.Context
import com.talleto.launcher.pet.PetVoiceNotify

/** Opens the settings screen through [PetVoiceNotify]. */
internal class VoiceHomeSettingsAction(
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        val c: Context = ctx
        PetVoiceNotify.openSettings(c)
    }
}
