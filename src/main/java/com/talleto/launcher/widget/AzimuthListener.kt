/*
 * Derives a compass heading from accelerometer and magnetometer events. The caller-owned buffers
 * and flags persist across events: each event overwrites its own buffer, and a heading is computed
 * only after both sensors have reported at least once.
 */
package com.talleto.launcher.widget

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

/** 方向传感器回调：记录加速度计与磁场读数，两者都有后用 SensorManager 算出 0..360 的方位角写入 azimuth。 */
internal class AzimuthListener(
    val gravity: FloatArray,
    val hasG: Ref.BooleanRef,
    val geomagnetic: FloatArray,
    val hasM: Ref.BooleanRef,
    val rotation: FloatArray,
    val azimuth: MutableState<Float>,
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                event.values.copyInto(gravity)
                hasG.element = true
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                event.values.copyInto(geomagnetic)
                hasM.element = true
            }
        }
        if (hasG.element && hasM.element) {
            // getRotationMatrix returns false when the readings cannot give a matrix; azimuth then
            // keeps its previous value.
            if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
                val o = FloatArray(3)
                SensorManager.getOrientation(rotation, o)
                // o[0] is in radians within −π..π; the double modulo folds the degrees into
                // 0..360, e.g. −90 gives (−90 % 360 + 360) % 360 = 270.
                azimuth.value = (((Math.toDegrees(o[0].toDouble())) % 360.0 + 360.0) % 360.0).toFloat()
            }
        }
    }
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
