/*
 * DisposableEffect result that unregisters an AzimuthListener from every sensor it was registered
 * for; scope is stored but never used.
 */
package com.talleto.launcher.widget

import android.hardware.SensorEventListener
import android.hardware.SensorManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** 注销已注册的方向传感器监听器，异常时忽略。 */
internal class AzimuthListenerDisposable(
    val scope: DisposableEffectScope,
    val sensorManager: SensorManager,
    val listener: AzimuthListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Failures are caught and dropped, so disposal never throws.
        runCatching { sensorManager.unregisterListener(listener) }
    }
}
