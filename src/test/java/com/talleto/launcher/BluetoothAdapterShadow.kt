package com.talleto.launcher

import android.bluetooth.BluetoothAdapter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter

/**
 * Host fix (registered in robolectric.properties): from Android 13 an app targeting 33 or more
 * can't switch Bluetooth; enable() and disable() change nothing and answer false, as there.
 */
@Implements(BluetoothAdapter::class)
class BluetoothAdapterShadow : ShadowBluetoothAdapter() {
    @Implementation
    override fun enable() = false

    @Implementation
    override fun disable() = false
}
