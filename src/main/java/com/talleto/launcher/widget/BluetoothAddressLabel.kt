package com.talleto.launcher.widget

import android.bluetooth.BluetoothDevice

/** 蓝牙设备的 MAC 地址（`d.address`），读取失败时为 "?"。 */
internal val BluetoothAddressLabel: (BluetoothDevice) -> CharSequence =
    { d -> runCatching { d.address }.getOrDefault("?") }
