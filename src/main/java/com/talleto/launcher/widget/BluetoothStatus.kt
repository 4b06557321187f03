package com.talleto.launcher.widget

/** 蓝牙状态：开关 + 是否已连外设；连了就带设备名 + 该设备电量。 */
internal data class BluetoothStatus(
    val enabled: Boolean,
    val connected: Boolean,
    val deviceName: String? = null,
    val battery: Int? = null        // 未知/拿不到为 null
)
