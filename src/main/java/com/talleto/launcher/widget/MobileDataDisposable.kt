/*
 * Ends a Compose disposable effect by unregistering the mobile-data observer from the context's
 * resolver. Any exception that call throws is swallowed.
 */
package com.talleto.launcher.widget

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class MobileDataDisposable(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val observer: MobileDataObserver,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { context.contentResolver.unregisterContentObserver(observer) }
    }
}
