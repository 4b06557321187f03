/*
 * Turns launcher taps into device-level actions. Each toggle reads the current state of one system
 * setting or service and tries to flip it directly. When permission is missing or the system
 * refuses, it shows a Toast and opens the matching settings screen or panel. Permission prompts go
 * through the two injected result launchers, so grant results are handled by the caller. The
 * coroutine scope is used only by memory clearing, which works on Dispatchers.Default and switches
 * to the main dispatcher for its Toast. Activities are started with FLAG_ACTIVITY_NEW_TASK so the
 * starts also work from a non-Activity context.
 */
package com.talleto.launcher.canvas

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager

import com.talleto.launcher.action.ActionExecutor
import com.talleto.launcher.data.WidgetData

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 系统级动作集合：设备开关类（蓝牙/WiFi/飞行模式/移动数据/热点/自动旋转/自动亮度）、勿扰、
 * 内存清理、联系人与通知跳转，把"开关私有系统 API + 权限兜底"封装在一处。
 *
 * `scope` 用于内存清理等需要异步的场景；权限请求器由调用方注入。
 */
internal class SystemOps(
    private val context: Context,
    private val scope: CoroutineScope,
    private val phoneStateLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    private val bluetoothConnectLauncher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
) {
    /** 刷新率档位切换。 */
    fun setWindowRefreshRate(mode: RefreshRatePolicy) {
        // Only an Activity has a window to adjust. With any other context, the call does nothing.
        val act = context as? Activity ?: return
        val window = act.window ?: return
        // The attributes object is a copy of the layout params, and changes take effect only when
        // it is assigned back to window.attributes. That is why each branch ends with that
        // assignment.
        val params = window.attributes
        if (mode == RefreshRatePolicy.AUTO) {
            // A mode id of 0 means no preferred display mode, so the system picks the rate. The
            // write is skipped when the id is already 0, so repeated AUTO calls do not re-apply
            // unchanged attributes.
            if (params.preferredDisplayModeId != 0) {
                params.preferredDisplayModeId = 0
                window.attributes = params
            }
            return
        }
        // decorView.display is null until the view is attached, so a non-AUTO policy is not
        // applied before that.
        val display = window.decorView.display ?: return
        val modes = display.supportedModes
        // Only modes at the widest physical resolution are kept, so choosing a refresh rate never
        // also lowers resolution. Example: modes 1080@60, 1080@120 and 720@120 leave sameRes as
        // {1080@60, 1080@120}.
        val maxW = modes.maxOf { it.physicalWidth }
        val sameRes = modes.filter { it.physicalWidth == maxW }
        // LOCK_60 takes the mode whose rate is closest to 60, so 59.94 wins over 90. Any other
        // non-AUTO policy takes the highest rate, giving 1080@120 in the example above.
        val target = if (mode == RefreshRatePolicy.LOCK_60) {
            sameRes.minByOrNull { kotlin.math.abs(it.refreshRate - 60f) }
        } else {
            sameRes.maxByOrNull { it.refreshRate }
        } ?: return
        // The write happens only when the chosen mode differs from the current preference.
        if (params.preferredDisplayModeId != target.modeId) {
            params.preferredDisplayModeId = target.modeId
            window.attributes = params
        }
    }

    /** 锁定 60 帧或恢复自动刷新率。 */
    fun setWindowRefreshRateLocked(lock: Boolean) {
        // true maps to LOCK_60 and false to AUTO, so this wrapper never reaches the highest-rate
        // branch.
        setWindowRefreshRate(
            if (lock) RefreshRatePolicy.LOCK_60
            else RefreshRatePolicy.AUTO
        )
    }

    /**
     * 锁屏：复用全局 ActionExecutor.lockScreen，不做版本/权限预判。
     */
    fun lockScreenNow() {
        ActionExecutor.lockScreen(context)
    }

    /**
     * The permission is requested only when it is not yet granted. The result arrives in the
     * caller's launcher callback, and runCatching swallows any exception thrown by launch.
     */
    fun ensurePhoneStatePermission() {
        val granted = context.checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) runCatching { phoneStateLauncher.launch(android.Manifest.permission.READ_PHONE_STATE) }
    }

    /**
     * 勿扰模式一键切换。实际写入 NotificationManager.INTERRUPTION_FILTER_*，无需 root。
     * 首次使用需要在系统"勿扰模式访问权限"页面授权；缺权限时引导用户去设置。
     */
    fun toggleDndMode() {
        // setInterruptionFilter is refused without notification-policy access. So when the manager
        // is missing or access is not granted, the user is sent to the policy-access page and this
        // tap changes nothing.
        val nm = context.getSystemService(NotificationManager::class.java)
        if (nm == null || !nm.isNotificationPolicyAccessGranted) {
            android.widget.Toast.makeText(context, "请先授予「勿扰访问权限」，授权后即可点击切换", android.widget.Toast.LENGTH_SHORT).show()
            runCatching {
                context.startActivity(
                    android.content.Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            return
        }
        // An unreadable filter counts as ALL, so the tap switches to NONE. Any filter other than
        // ALL, such as PRIORITY or ALARMS, counts as on, and the tap returns to ALL.
        val current = runCatching { nm.currentInterruptionFilter }.getOrDefault(NotificationManager.INTERRUPTION_FILTER_ALL)
        val target = if (current == NotificationManager.INTERRUPTION_FILTER_ALL)
            NotificationManager.INTERRUPTION_FILTER_NONE
        else
            NotificationManager.INTERRUPTION_FILTER_ALL
        // A thrown exception becomes ok = false, so the Toast reports failure and the exception
        // does not leave the method.
        val ok = try {
            nm.setInterruptionFilter(target); true
        } catch (e: Exception) {
            false
        }
        android.widget.Toast.makeText(
            context,
            if (!ok) "勿扰模式切换失败"
            else if (target == NotificationManager.INTERRUPTION_FILTER_ALL) "勿扰模式已关闭"
            else "勿扰模式已开启（完全静音）",
            android.widget.Toast.LENGTH_SHORT,
        ).show()
    }

    /**
     * Returns at once and launches a new coroutine in scope for each call. Cancelling scope also
     * cancels a clean-up in progress, and then no Toast appears.
     */
    fun clearMemoryNow() {
        scope.launch(Dispatchers.Default) {
            val am = context.getSystemService(ActivityManager::class.java)
            val pm = context.packageManager
            // 这里在 worker 线程里，提前取出当前可用内存用于 Toast 对比
            val memoryInfo = ActivityManager.MemoryInfo().also { am?.getMemoryInfo(it) }
            val beforeAvail = memoryInfo.availMem
            val selfPkg = context.packageName

            // 逐个请求结束其它应用的后台进程，结果以前后可用内存对比反馈给用户。
            val pkgsAll = runCatching {
                @Suppress("DEPRECATION")
                pm.getInstalledPackages(0)
            }.getOrElse { emptyList() }
            for (pi in pkgsAll) {
                val p = pi.packageName
                // The launcher's own package is skipped, so only other apps are asked to stop
                // background processes.
                if (p == selfPkg) continue
                // Each kill is wrapped on its own, so an exception for one package does not stop
                // the loop over the rest.
                runCatching { am?.killBackgroundProcesses(p) }
            }
            // The pause gives the system time to reclaim memory before available memory is read
            // again.
            delay(400)
            // The same MemoryInfo object is refilled, which is why beforeAvail was copied out
            // before the loop.
            am?.getMemoryInfo(memoryInfo)
            // Bytes become whole MB through two integer divisions, and a drop in available memory
            // is clamped to 0. Example: 1,610,612,736 before and 1,820,327,936 after differ by
            // 209,715,200 bytes, which is 200 MB freed.
            val freedMb = ((memoryInfo.availMem - beforeAvail) / 1024 / 1024).coerceAtLeast(0L)
            val availMb = memoryInfo.availMem / 1024 / 1024
            // A Toast has to be shown on the main thread, hence the switch back from
            // Dispatchers.Default.
            withContext(Dispatchers.Main) {
                android.widget.Toast.makeText(
                    context,
                    if (freedMb > 0) "已清理内存，释放 ${freedMb}MB（可用 ${availMb}MB）"
                    else "内存清理完成，当前可用 ${availMb}MB",
                    android.widget.Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }

    /**
     * The permission check runs before the adapter is used. On API 31+ without BLUETOOTH_CONNECT,
     * this tap only prompts and returns, and the user has to tap again after granting.
     */
    fun toggleBluetooth() {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        // Android 12+ 直接开关 BT 需要 BLUETOOTH_CONNECT 运行时权限
        if (android.os.Build.VERSION.SDK_INT >= 31 &&
            context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED) {
            android.widget.Toast.makeText(
                context, "请授权「附近设备」权限后即可点击开关蓝牙",
                android.widget.Toast.LENGTH_SHORT
            ).show()
            runCatching {
                bluetoothConnectLauncher.launch(android.Manifest.permission.BLUETOOTH_CONNECT)
            }
            return
        }
        // state is null when there is no adapter or isEnabled throws. In that case ok is false
        // without trying a direct toggle.
        val state = adapter?.let { runCatching { it.isEnabled }.getOrDefault(null) }
        // ok is true when enable/disable returns true without throwing; from Android 13 they
        // return false and change nothing, so the panel opens instead.
        val ok = adapter != null && state != null && try {
            // An enabled adapter is disabled and a disabled one is enabled, following the state
            // read just above.
            if (state) @Suppress("DEPRECATION") adapter.disable() else @Suppress("DEPRECATION") adapter.enable()
        } catch (e: Exception) {
            false
        }
        // Only a direct toggle that reports success ends here, with no Toast. Every other path
        // falls through to the panel.
        if (ok) return
        // 直接开关失败时，改为打开"蓝牙"系统面板让用户手动开关。
        android.widget.Toast.makeText(
            context, "请在蓝牙面板中开关蓝牙", android.widget.Toast.LENGTH_SHORT
        ).show()
        // The Bluetooth panel action is tried first. The full Bluetooth settings screen opens only
        // if starting the panel throws, for example when no activity handles the action.
        val panelOk = runCatching {
            context.startActivity(
                android.content.Intent("android.settings.panel.action.BLUETOOTH")
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        if (panelOk.isFailure) {
            runCatching {
                context.startActivity(
                    android.content.Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    /**
     * The suppression covers the deprecated setWifiEnabled call.
     */
    @Suppress("DEPRECATION")
    fun toggleWifi() {
        val wm = context.getSystemService(WifiManager::class.java)
        // A missing WifiManager or a failed read counts as off, so the attempted toggle is then a
        // turn-on.
        val current = wm?.let { runCatching { it.isWifiEnabled }.getOrDefault(false) } ?: false
        // A false return and a thrown exception both give ok = false. Only a true return skips the
        // panel fallback.
        val ok = wm?.let { runCatching { it.setWifiEnabled(!current) }.getOrDefault(false) } ?: false
        if (ok) return
        android.widget.Toast.makeText(
            context, "系统限制直接开关 WiFi，已打开网络面板", android.widget.Toast.LENGTH_SHORT
        ).show()
        // The trailing true makes a successful start observable. If the internet-connectivity
        // panel throws, the full WiFi settings screen is opened instead.
        val netPanelOk = runCatching {
            context.startActivity(
                android.content.Intent(android.provider.Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            ); true
        }.getOrDefault(false)
        if (!netPanelOk) {
            runCatching {
                context.startActivity(
                    android.content.Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    fun toggleAirplane() {
        val cr = context.contentResolver
        // An unreadable value counts as 0. Any stored value other than 1 also leads to a target of
        // 1.
        val current = runCatching {
            android.provider.Settings.Global.getInt(cr, android.provider.Settings.Global.AIRPLANE_MODE_ON)
        }.getOrDefault(0)
        val target = if (current == 1) 0 else 1
        // Writing Settings.Global needs WRITE_SECURE_SETTINGS. Without it, putInt throws
        // SecurityException, which becomes ok = false and leads to the long Toast and the airplane
        // settings screen.
        val ok = runCatching {
            android.provider.Settings.Global.putInt(cr, android.provider.Settings.Global.AIRPLANE_MODE_ON, target)
        }.isSuccess
        if (ok) {
            android.widget.Toast.makeText(
                context,
                if (target == 1) "飞行模式已开启" else "飞行模式已关闭",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
        } else {
            android.widget.Toast.makeText(
                context,
                "缺少 WRITE_SECURE_SETTINGS 权限（adb 授权后可直切），已打开飞行模式设置",
                android.widget.Toast.LENGTH_LONG,
            ).show()
            runCatching {
                context.startActivity(
                    android.content.Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    fun toggleRotate() {
        val cr = context.contentResolver
        // Without Settings.System write access, the app-specific manage-write-settings page is
        // opened with a package: URI, so the user lands on this app's entry. Toggling needs
        // another tap afterwards.
        if (!android.provider.Settings.System.canWrite(context)) {
            android.widget.Toast.makeText(
                context, "请授予「修改系统设置」权限后即可点击切换旋转",
                android.widget.Toast.LENGTH_SHORT
            ).show()
            runCatching {
                context.startActivity(
                    android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS)
                        .setData(android.net.Uri.parse("package:" + context.packageName))
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            return
        }
        // A missing value counts as 0. The new value is 0 only when current is 1, and the result
        // Toast is worded from current rather than from a stored target.
        val current = runCatching {
            android.provider.Settings.System.getInt(cr, android.provider.Settings.System.ACCELEROMETER_ROTATION)
        }.getOrDefault(0)
        val ok = runCatching {
            android.provider.Settings.System.putInt(
                cr,
                android.provider.Settings.System.ACCELEROMETER_ROTATION,
                if (current == 1) 0 else 1,
            )
        }.isSuccess
        android.widget.Toast.makeText(
            context,
            if (!ok) "自动旋转切换失败"
            else if (current == 1) "自动旋转已关闭" else "自动旋转已开启",
            android.widget.Toast.LENGTH_SHORT,
        ).show()
    }

    fun toggleAutoBrightness() {
        val cr = context.contentResolver
        // This uses the same write-settings gate and page as toggleRotate.
        if (!android.provider.Settings.System.canWrite(context)) {
            android.widget.Toast.makeText(
                context, "请授予「修改系统设置」权限后即可点击切换自动亮度",
                android.widget.Toast.LENGTH_SHORT
            ).show()
            runCatching {
                context.startActivity(
                    android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS)
                        .setData(android.net.Uri.parse("package:" + context.packageName))
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            return
        }
        val mode = android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE
        // A missing mode counts as MANUAL, so the first toggle turns automatic brightness on. Any
        // value other than AUTOMATIC also flips to AUTOMATIC.
        val current = runCatching {
            android.provider.Settings.System.getInt(cr, mode)
        }.getOrDefault(android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
        val target = if (current == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
        else
            android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
        // A failing putInt only produces the failure Toast. Unlike toggleAirplane, there is no
        // settings fallback here.
        val ok = runCatching {
            android.provider.Settings.System.putInt(cr, mode, target)
        }.isSuccess
        android.widget.Toast.makeText(
            context,
            if (!ok) "自动亮度切换失败"
            else if (target == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                "自动亮度已开启" else "自动亮度已关闭",
            android.widget.Toast.LENGTH_SHORT,
        ).show()
    }

    fun toggleMobileData() {
        val tm = context.getSystemService(TelephonyManager::class.java)
        val cr = context.contentResolver
        // State comes from the global mobile_data setting, read as 0 when unreadable. target is
        // therefore true unless the stored value is exactly 1.
        val current = runCatching {
            android.provider.Settings.Global.getInt(cr, "mobile_data")
        }.getOrDefault(0)
        val target = current != 1
        val ok = tm?.let {
            runCatching {
                // setDataEnabled is looked up by reflection with a primitive boolean parameter.
                // Any failure, whether the method is absent or throws when invoked, gives ok =
                // false and the data-usage settings fallback.
                it.javaClass.getMethod("setDataEnabled", Boolean::class.javaPrimitiveType)
                    .invoke(it, target)
                true
            }.getOrDefault(false)
        } ?: false
        if (ok) {
            // The success Toast is worded from target, not from re-reading the setting.
            android.widget.Toast.makeText(
                context,
                if (target) "移动数据已开启" else "移动数据已关闭",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
        } else {
            android.widget.Toast.makeText(
                context,
                "系统限制直接开关移动数据，已打开流量设置",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
            runCatching {
                context.startActivity(
                    android.content.Intent(android.provider.Settings.ACTION_DATA_USAGE_SETTINGS)
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    fun toggleHotspot() {
        val wm = context.getSystemService(WifiManager::class.java)
        // getWifiApState is called by reflection. When it is unavailable, throws, or the cast
        // fails, state falls back to 11.
        val state = wm?.let {
            runCatching { it.javaClass.getMethod("getWifiApState").invoke(it) as Int }
                .getOrDefault(11)
        } ?: 11
        // Only a state of exactly 13 makes target false. 11 or any other value makes the tap try
        // to turn the hotspot on.
        val target = state != 13
        val ok = wm?.let {
            runCatching {
                // setWifiApEnabled gets a null WifiConfiguration and the target flag. ok is true
                // whenever the reflective call returns without throwing, whatever value it
                // returns.
                it.javaClass.getMethod(
                    "setWifiApEnabled",
                    android.net.wifi.WifiConfiguration::class.java,
                    Boolean::class.javaPrimitiveType,
                ).invoke(it, null, target)
                true
            }.getOrDefault(false)
        } ?: false
        if (ok) {
            android.widget.Toast.makeText(
                context,
                if (target) "热点已开启" else "热点已关闭",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
        } else {
            android.widget.Toast.makeText(
                context,
                "系统限制直接开关热点，已打开热点设置",
                android.widget.Toast.LENGTH_SHORT,
            ).show()
            // The tether settings action is given as a literal string. If starting it throws, the
            // wireless settings screen opens instead.
            val ok2 = runCatching {
                context.startActivity(
                    android.content.Intent("android.settings.TETHER_SETTINGS")
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                true
            }.getOrDefault(false)
            if (!ok2) {
                runCatching {
                    context.startActivity(
                        android.content.Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)
                            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        }
    }

    /** 联系人：直接进入联系人详情 Activity；URI 为空时提示缺少通讯录信息。 */
    fun openContactDetail(uriStr: String?) {
        // Null and whitespace-only strings are both rejected before Uri.parse.
        if (uriStr.isNullOrBlank()) {
            android.widget.Toast.makeText(context, "该联系人缺少通讯录信息", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        val ok = runCatching {
            context.startActivity(
                android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(uriStr))
                    .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            ); true
        }.getOrDefault(false)
        // Every start failure gets the same possibly-deleted Toast, whatever the cause.
        if (!ok) android.widget.Toast.makeText(context, "无法打开联系人（可能已被删除）", android.widget.Toast.LENGTH_SHORT).show()
    }

    /** 联系人动作（打开详情/发短信/拨号）。
     *  返回 true 表示已被处理（未绑定时也消费）；false 表示非联系人动作。 */
    fun executeContactAction(w: WidgetData?, kind: String, value: String?): Boolean {
        // A non-blank value argument overrides the widget's bound data. Otherwise OPEN_CONTACT
        // uses w.contactUri and the other kinds use w.contactPhone, and a null widget leaves
        // number null.
        val number = value?.takeIf { it.isNotBlank() }
            ?: if (kind == "OPEN_CONTACT") w?.contactUri else w?.contactPhone
        // Each handled kind returns true whether or not an activity started, including when
        // nothing is bound.
        when (kind) {
            "OPEN_CONTACT" -> {
                if (number.isNullOrBlank()) {
                    android.widget.Toast.makeText(context, "未绑定联系人信息", android.widget.Toast.LENGTH_SHORT).show()
                    return true
                }
                val ok = runCatching {
                    context.startActivity(
                        android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(number))
                            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    ); true
                }.getOrDefault(false)
                if (!ok) android.widget.Toast.makeText(context, "无法打开联系人（可能已被删除）", android.widget.Toast.LENGTH_SHORT).show()
                return true
            }
            "SEND_SMS" -> {
                if (number.isNullOrBlank()) {
                    android.widget.Toast.makeText(context, "未绑定短信号码", android.widget.Toast.LENGTH_SHORT).show()
                    return true
                }
                val ok = runCatching {
                    // Everything except digits and '+' is stripped, so "+1 (555) 010-2030" becomes
                    // "+15550102030". A value with no digits yields a bare smsto: URI.
                    val digits = number.filter { it.isDigit() || it == '+' }
                    val uri = android.net.Uri.parse("smsto:$digits")
                    context.startActivity(
                        android.content.Intent(android.content.Intent.ACTION_SENDTO, uri)
                            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    ); true
                }.getOrDefault(false)
                if (!ok) android.widget.Toast.makeText(context, "无法打开短信应用", android.widget.Toast.LENGTH_SHORT).show()
                return true
            }
            "DIAL_PHONE" -> {
                if (number.isNullOrBlank()) {
                    android.widget.Toast.makeText(context, "未绑定电话号码", android.widget.Toast.LENGTH_SHORT).show()
                    return true
                }
                // ACTION_DIAL 不需要 CALL_PHONE 权限，只跳转系统拨号面板
                val ok = runCatching {
                    // The filtering is the same as for SEND_SMS, so "(555) 010-2030" dials
                    // "5550102030".
                    val digits = number.filter { it.isDigit() || it == '+' }
                    val uri = android.net.Uri.parse("tel:$digits")
                    context.startActivity(
                        android.content.Intent(android.content.Intent.ACTION_DIAL, uri)
                            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                    ); true
                }.getOrDefault(false)
                if (!ok) android.widget.Toast.makeText(context, "拨号失败", android.widget.Toast.LENGTH_SHORT).show()
                return true
            }
        }
        // false tells the caller that kind is not a contact action, so it can use its own
        // handling.
        return false
    }

    /** 按 WidgetType 给出瓦片缺省的系统设置 op。 */
    fun defaultTileSettingsOp(type: com.talleto.launcher.data.WidgetType): String? = when (type) {
        // These op strings are for the caller's action handling. Any WidgetType not listed yields
        // null, meaning no default settings op.
        com.talleto.launcher.data.WidgetType.WIFI -> "WIFI_SETTINGS"
        com.talleto.launcher.data.WidgetType.BLUETOOTH -> "BLUETOOTH_SETTINGS"
        com.talleto.launcher.data.WidgetType.AIRPLANE -> "AIRPLANE_SETTINGS"
        com.talleto.launcher.data.WidgetType.ROTATE -> "ROTATE_SETTINGS"
        com.talleto.launcher.data.WidgetType.MOBILE_DATA -> "DATA_SETTINGS"
        com.talleto.launcher.data.WidgetType.HOTSPOT -> "HOTSPOT_SETTINGS"
        else -> null
    }

    /** 点击轮播中的图片：用系统查看器打开当前显示的图片，并授予读取权限。 */
    fun openSlideshowImage(widgetId: String) {
        // docs maps a widget id to the URI string currently shown. A missing entry means this
        // widget has not displayed an image yet.
        val uri = com.talleto.launcher.widget.SlideshowCurrent.docs[widgetId]
        if (uri == null) {
            android.widget.Toast.makeText(context, "轮播尚未显示图片，稍后再试", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        runCatching {
            val parsed = android.net.Uri.parse(uri)
            val intent = android.content.Intent(android.content.Intent.ACTION_VIEW)
                .setDataAndType(parsed, context.contentResolver.getType(parsed) ?: "image/*")
                .addFlags(
                    android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                )
            context.startActivity(intent)
        }.onFailure {
            android.widget.Toast.makeText(context, "没有可查看图片的应用", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /** 打开所有应用中最新的一条通知：优先走 contentIntent 跳转；
     *  缺 contentIntent 或跳转失败时退化为拉起应用主界面，随后清空该应用的消息。 */
    fun openLatestNotification() {
        // All packages' messages are flattened, and the one with the largest postedAt wins. With
        // no messages at all, the method returns without doing anything.
        val m = com.talleto.launcher.notify.NotificationHub.messages.value.values
            .flatten().maxByOrNull { it.postedAt } ?: return
        val pi = m.contentIntent
        // pi.send() is tried first. When there is no contentIntent or send throws, for example on
        // a cancelled PendingIntent, the launch intent is used instead. A package with no launcher
        // entry gets nothing started.
        if (pi == null || runCatching { pi.send() }.isFailure) {
            runCatching {
                val launch = context.packageManager.getLaunchIntentForPackage(m.packageName)
                if (launch != null) context.startActivity(launch)
            }
        }
        // The package's messages are cleared even when the launch intent failed.
        com.talleto.launcher.notify.NotificationHub.clearPackage(m.packageName)
    }

    /** 点击红点：调起该 app 最新通知的 contentIntent，无 contentIntent 或跳转失败则拉起主界面。 */
    fun openAppLatestNotification(pkg: String) {
        // The app is launched even when it has no messages, because pi is then null. Clearing
        // happens only if a message was found.
        val m = com.talleto.launcher.notify.NotificationHub.messages.value[pkg]
            ?.maxByOrNull { it.postedAt }
        val pi = m?.contentIntent
        if (pi == null || runCatching { pi.send() }.isFailure) {
            runCatching {
                val launch = context.packageManager.getLaunchIntentForPackage(pkg)
                if (launch != null) context.startActivity(launch)
            }
        }
        // 跳转后清空该应用的全部消息
        if (m != null) com.talleto.launcher.notify.NotificationHub.clearPackage(pkg)
    }
}
