/*
 * Unregisters the Wi-Fi receiver when its Compose effect is disposed, swallowing any exception so
 * disposal never throws.
 */
package com.talleto.launcher.widget

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class WifiDisposable(
    private val context: Context,
    private val receiver: WifiReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { context.unregisterReceiver(receiver) }
    }
}
