package com.talleto.launcher.widget

/**
 * The built-in single-colour icons (24-unit viewport), by category: the icon picker's grid, the
 * foreground icon of a widget, the toggle button's icons and the launcher-op badges look them up by id.
 */
object BuiltinIcons {
    private const val STATUS = "状态"
    private const val DEVICE = "设备"
    private const val TOOLS = "工具"

    val all: List<BuiltinIcon> = listOf(
        BuiltinIcon("wifi", "WiFi", STATUS, drawPrimitive = BuiltinIconWifi),
        BuiltinIcon("wifi-off", "WiFi 关闭", STATUS, drawPrimitive = BuiltinIconWifiOff),
        BuiltinIcon("signal", "移动信号", STATUS, drawPrimitive = BuiltinIconSignal),
        BuiltinIcon("signal-off", "信号关闭", STATUS, drawPrimitive = BuiltinIconSignalOff),
        BuiltinIcon("bluetooth", "蓝牙", STATUS, pathData = BLUETOOTH_PATH),
        BuiltinIcon("bluetooth-off", "蓝牙关闭", STATUS, drawPrimitive = BuiltinIconBluetoothOff),
        BuiltinIcon("hotspot", "热点", STATUS, drawPrimitive = BuiltinIconHotspot),
        BuiltinIcon("hotspot-off", "热点关闭", STATUS, drawPrimitive = BuiltinIconHotspotOff),
        BuiltinIcon("battery", "电池", STATUS, drawPrimitive = BuiltinIconBattery),
        BuiltinIcon("charging", "充电", STATUS, drawPrimitive = BuiltinIconCharging),
        BuiltinIcon("flashlight", "手电筒", DEVICE, drawPrimitive = BuiltinIconFlashlight),
        BuiltinIcon("lamp", "灯", DEVICE, drawPrimitive = BuiltinIconLamp),
        BuiltinIcon("rotate", "自动旋转", DEVICE, drawPrimitive = BuiltinIconAutoRotate),
        BuiltinIcon("brightness-auto", "自动亮度", DEVICE, drawPrimitive = BuiltinIconAutoBrightness),
        BuiltinIcon("camera", "相机", DEVICE, drawPrimitive = BuiltinIconCamera),
        BuiltinIcon("keyboard", "键盘", DEVICE, drawPrimitive = BuiltinIconKeyboard),
        BuiltinIcon("security", "安全", DEVICE, drawPrimitive = BuiltinIconSecurity),
        BuiltinIcon("clock", "时钟", TOOLS, drawPrimitive = BuiltinIconClock),
        BuiltinIcon("calculator", "计算器", TOOLS, drawPrimitive = BuiltinIconCalculator),
        BuiltinIcon("qrcode", "二维码", TOOLS, drawPrimitive = BuiltinIconQrCode),
        BuiltinIcon("crop", "裁剪", TOOLS, drawPrimitive = BuiltinIconCrop),
        BuiltinIcon("target", "准心", TOOLS, drawPrimitive = BuiltinIconTarget),
        BuiltinIcon("speed", "速度表", TOOLS, drawPrimitive = BuiltinIconSpeed),
        BuiltinIcon("tune", "调节", TOOLS, drawPrimitive = BuiltinIconTune),
        BuiltinIcon("apps", "九宫格", TOOLS, drawPrimitive = BuiltinIconApps),
    )

    val byId: Map<String, BuiltinIcon> = all.associateBy { it.id }

    /** (category, its icons) in catalog order. */
    val categories: List<Pair<String, List<BuiltinIcon>>> = all.groupBy { it.category }.toList()
}
