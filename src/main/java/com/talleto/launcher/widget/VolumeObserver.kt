/*
 * Re-reads the volume through readVolume into Compose state whenever observed content changes.
 */
package com.talleto.launcher.widget

import android.database.ContentObserver
import android.media.AudioManager
import androidx.compose.runtime.MutableState

/**
 * With a null Handler, onChange isn't posted to any Looper.
 */
internal class VolumeObserver(
    private val am: AudioManager,
    private val status: MutableState<VolumeStatus>,
) : ContentObserver(null) {
    override fun onChange(selfChange: Boolean) {
        status.value = readVolume(am)
    }
}
