package com.talleto.launcher.widget

import android.hardware.camera2.CameraManager
import androidx.compose.runtime.MutableState

/**
 * Every camera's report writes this one state, so the latest report wins.
 */
internal class TorchModeCallback(private val on: MutableState<Boolean?>) : CameraManager.TorchCallback() {
    override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
        on.value = enabled
    }

    // Torch state is unknown while the camera is unavailable
    override fun onTorchModeUnavailable(cameraId: String) {
        on.value = null
    }
}
