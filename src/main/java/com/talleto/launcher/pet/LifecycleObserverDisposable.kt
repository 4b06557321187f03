/*
 * Compose disposal hook that unregisters a lifecycle observer, so events no longer reach it once
 * the owning composable is gone.
 */
package com.talleto.launcher.pet

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // 离开组合时移除生命周期观察者
        lifecycle.removeObserver(observer)
    }
}
