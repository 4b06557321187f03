/*
 * DisposableEffect result that unregisters an AirplaneModeObserver when the effect is disposed;
 * scope is stored but never used.
 */
package com.talleto.launcher.widget

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** 注销已注册的飞行模式 ContentObserver，异常时忽略。 */
internal class AirplaneObserverDisposable(
    val scope: DisposableEffectScope,
    val context: Context,
    val observer: AirplaneModeObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception from unregistering is discarded, so dispose always returns normally.
        runCatching { context.contentResolver.unregisterContentObserver(observer) }
    }
}
