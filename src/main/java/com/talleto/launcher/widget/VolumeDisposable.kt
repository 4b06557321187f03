/*
 * Removes the volume content observer and broadcast receiver when the owning Compose effect is
 * disposed.
 */
package com.talleto.launcher.widget

import android.content.ContentResolver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class VolumeDisposable(
    private val resolver: ContentResolver,
    private val observer: VolumeObserver,
    private val context: Context,
    private val volumeReceiver: VolumeReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { resolver.unregisterContentObserver(observer) }
        // Separate runCatching blocks, so a failure on the observer still lets the receiver
        // unregister.
        runCatching { context.unregisterReceiver(volumeReceiver) }
    }
}
