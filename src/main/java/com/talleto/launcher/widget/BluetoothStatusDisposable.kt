/*
 * Ends a Compose disposable effect by unregistering the Bluetooth receiver from the context. Any
 * exception from the unregister call, such as one for a receiver that was never registered, is
 * swallowed.
 */
package com.talleto.launcher.widget

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class BluetoothStatusDisposable(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: BluetoothStatusReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { context.unregisterReceiver(receiver) }
    }
}
