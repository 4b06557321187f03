/*
 * Unregisters the package receiver when the effect is disposed, so the receiver must already be
 * registered on this context.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class PackageReceiverDisposable(
    private val context: Context,
    private val receiver: PackageChangeReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
    }
}
