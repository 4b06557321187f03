/*
 * Ends a Compose disposable effect by unregistering the Do Not Disturb receiver. Any exception
 * from the unregister call is swallowed.
 */
package com.talleto.launcher.widget

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class DndDisposable(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: DndReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { context.unregisterReceiver(receiver) }
    }
}
