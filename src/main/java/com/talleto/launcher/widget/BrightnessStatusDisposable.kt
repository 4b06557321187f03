/*
 * Ends a Compose disposable effect by unregistering the brightness observer from its resolver. Any
 * exception the unregister call throws is swallowed.
 */
package com.talleto.launcher.widget

import android.content.ContentResolver
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class BrightnessStatusDisposable(
    private val scope: DisposableEffectScope,
    private val resolver: ContentResolver,
    private val observer: BrightnessObserver,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { resolver.unregisterContentObserver(observer) }
    }
}
