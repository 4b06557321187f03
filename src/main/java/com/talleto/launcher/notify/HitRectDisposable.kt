/*
 * When the effect is disposed, removes the bubble hit rectangle stored under hitKey from
 * NotificationHub.
 */
package com.talleto.launcher.notify

import androidx.compose.runtime.DisposableEffectResult

class HitRectDisposable(private val hitKey: String) : DisposableEffectResult {
    override fun dispose() {
        NotificationHub.removeBubbleRect(hitKey)
    }
}
