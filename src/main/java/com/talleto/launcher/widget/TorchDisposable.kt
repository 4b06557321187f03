/*
 * Unregisters a torch callback from the camera manager when its Compose effect is disposed.
 */
package com.talleto.launcher.widget

import android.hardware.camera2.CameraManager
import androidx.compose.runtime.DisposableEffectResult

internal class TorchDisposable(
    private val cm: CameraManager,
    private val callback: TorchModeCallback,
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception is swallowed, so disposal never throws.
        runCatching { cm.unregisterTorchCallback(callback) }
    }
}
