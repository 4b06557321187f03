package com.talleto.launcher.admin

import android.app.admin.DeviceAdminReceiver

/**
 * 设备管理员receiver。
 * 这里全是空实现。
 */
class ScreenOffAdminReceiver : DeviceAdminReceiver()
