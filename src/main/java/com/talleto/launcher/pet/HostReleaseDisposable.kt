/*
 * Compose disposal hook that releases the pet engine host for this context only if the state says
 * this composition holds the host.
 */
package com.talleto.launcher.pet

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class HostReleaseDisposable(
    private val context: Context,
    private val isEngineHostState: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        if (isEngineHostState.value) PetEngineHolder.releaseHost(context)
    }
}
