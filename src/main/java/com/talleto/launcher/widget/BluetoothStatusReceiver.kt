/*
 * Turns Bluetooth broadcasts into Compose state. Battery-level broadcasts fill btBatteryCache,
 * keyed by device address, and disconnects drop that device's entry. Every broadcast then rereads
 * the whole status into the shared MutableState.
 */
package com.talleto.launcher.widget

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

internal class BluetoothStatusReceiver(
    private val context: Context,
    private val status: MutableState<BluetoothStatus>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val act = intent?.action
        if (intent != null && act == "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED") {
            // Reading the device extra inside runCatching means a failure leaves the device null,
            // so nothing is cached.
            val device: BluetoothDevice? = runCatching {
                intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            }.getOrNull()
            val level = intent.getIntExtra("android.bluetooth.device.extra.BATTERY_LEVEL", -1)
            val addr = runCatching { device?.address }.getOrNull()
            // Only cache valid percentages
            if (addr != null && level in 1..100) btBatteryCache[addr] = level
        }
        if (intent != null && act == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
            val device: BluetoothDevice? = runCatching {
                intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            }.getOrNull()
            device?.address?.let { btBatteryCache.remove(it) }
        }
        // This runs on every call, even with a null intent or another action, after the cache
        // updates above, so the reread status sees them.
        status.value = this.context.readBluetoothStatus()
    }
}
