/*
 * Broadcast counterpart of VolumeObserver: each received intent re-reads the volume from
 * AudioManager into Compose state.
 */
package com.talleto.launcher.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.compose.runtime.MutableState

internal class VolumeReceiver(
    private val am: AudioManager,
    private val status: MutableState<VolumeStatus>,
) : BroadcastReceiver() {
    /**
     * Context and intent are ignored, so every matching broadcast causes a full re-read.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        status.value = readVolume(am)
    }
}
