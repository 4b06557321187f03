/*
 * Reads system state (battery, Wi-Fi, Bluetooth, volume, brightness, cell signal, quick toggles,
 * memory, storage and compass heading) and exposes each as Compose State for status tiles, toggles
 * and bound labels. Plain readers turn an intent, manager or resolver into a status snapshot. Each
 * remember function seeds a remembered state with one read, then in a DisposableEffect registers a
 * receiver, content observer, callback or sensor listener that is handed the same state and writes
 * to it, and returns a disposable built from that registration. Memory and storage are polled
 * instead. rememberToggleOn and rememberLiveValue pick one of these states by key and turn it into
 * a boolean or display text.
 */
package com.talleto.launcher.widget

import android.app.ActivityManager
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.talleto.launcher.data.LabelBind
import kotlinx.coroutines.delay
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt

/*
 * The system states the status tiles, toggle buttons and bound labels show: one reader per state,
 * and a remembered state per widget that its listener (or a short poll) keeps current.
 */

/** Bluetooth device battery levels by address, from the devices' battery broadcasts. */
internal val btBatteryCache = ConcurrentHashMap<String, Int>()

/** Level (0..100, -1 unknown) and charging state from a battery-changed intent. */
internal fun readBatteryStatus(intent: Intent): BatteryStatus {
    // A missing level extra gives -1, which leads to the unknown percentage below.
    val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
    // Integer percent of level over scale, e.g. level 45 and scale 50 give 90; a fraction is
    // dropped. A negative level or a scale of 0 gives -1, so there is never a division by zero.
    val pct = if (level >= 0 && scale > 0) level * 100 / scale else -1
    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
    // A full status is reported as charging too, not only an active charge.
    val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    return BatteryStatus(pct, charging)
}

@Suppress("DEPRECATION")
internal fun readWifiStatus(wm: WifiManager, cm: ConnectivityManager): WifiStatus {
    // Each system call is wrapped so that a thrown exception reads as off or missing rather than
    // crashing the widget.
    val enabled = runCatching { wm.isWifiEnabled }.getOrDefault(false)
    val info = runCatching { wm.connectionInfo }.getOrNull()
    val onWifi = runCatching {
        cm.getNetworkCapabilities(cm.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }.getOrDefault(false)
    // Connected needs Wi-Fi enabled plus either an active network with Wi-Fi transport or
    // connection info holding a network id other than -1.
    val connected = enabled && (onWifi || (info != null && info.networkId != -1))
    // -127 is used when there is no connection info, so the level math below still gets a number.
    val rssi = info?.rssi ?: -127
    // With 4 buckets the level is 0..3 for bar icons; with 101 buckets the next line gets a 0..100
    // percentage.
    val level = if (connected) WifiManager.calculateSignalLevel(rssi, 4) else 0
    val percent = if (connected) WifiManager.calculateSignalLevel(rssi, 101) else 0
    // Surrounding quotes are stripped, so "\"Home\"" becomes Home; a blank name, the unknown-SSID
    // placeholder or a disconnected state gives null.
    val ssid = info?.ssid?.trim('"')?.takeIf { connected && it.isNotBlank() && it != "<unknown ssid>" }
    return WifiStatus(level, percent, connected, enabled, ssid)
}

/**
 * The max is kept at least 1 so the percent in rememberLiveValue cannot divide by zero.
 */
internal fun readVolume(am: AudioManager): VolumeStatus =
    VolumeStatus(am.getStreamVolume(AudioManager.STREAM_MUSIC), am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1))

/**
 * Missing settings read as brightness 128 in manual mode; rememberLiveValue turns 128 into 50%.
 */
internal fun ContentResolver.readBrightness(): BrightnessStatus = BrightnessStatus(
    Settings.System.getInt(this, Settings.System.SCREEN_BRIGHTNESS, 128),
    Settings.System.getInt(this, Settings.System.SCREEN_BRIGHTNESS_MODE, 0) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
)

/** Bluetooth on/off, and the connected audio device with its last reported battery level. */
@Suppress("MissingPermission")
internal fun Context.readBluetoothStatus(): BluetoothStatus {
    // No Bluetooth service or adapter is treated the same as Bluetooth being off.
    val adapter: BluetoothAdapter = getSystemService(BluetoothManager::class.java)?.adapter
        ?: return BluetoothStatus(enabled = false, connected = false)
    val enabled = runCatching { adapter.isEnabled }.getOrDefault(false)
    if (!enabled) return BluetoothStatus(enabled = false, connected = false)
    // A device counts as connected when either the A2DP or the headset profile reports connected.
    val connected = runCatching {
        listOf(BluetoothProfile.A2DP, BluetoothProfile.HEADSET).any {
            adapter.getProfileConnectionState(it) == BluetoothProfile.STATE_CONNECTED
        }
    }.getOrDefault(false)
    // The connected device among the bonded ones (isConnected is hidden API).
    val device = if (!connected) null else runCatching {
        // The first bonded device whose reflective call returns true wins; a failing call counts
        // that device as not connected.
        adapter.bondedDevices.firstOrNull { d -> runCatching { d.javaClass.getMethod("isConnected").invoke(d) as Boolean }.getOrDefault(false) }
    }.getOrNull()
    // When reading the name fails or gives null, a label built from the device is used instead.
    val name = device?.let { d -> runCatching { d.name }.getOrNull() ?: BluetoothAddressLabel(d).toString() }
    // Battery comes from btBatteryCache by address and stays null until a level has been cached
    // for that device.
    return BluetoothStatus(true, connected, name, device?.address?.let { btBatteryCache[it] })
}

/**
 * Any filter other than ALL or UNKNOWN, such as priority-only or none, counts as Do Not Disturb
 * on.
 */
internal fun NotificationManager.readDndOn(): Boolean =
    currentInterruptionFilter.let { it != NotificationManager.INTERRUPTION_FILTER_ALL && it != NotificationManager.INTERRUPTION_FILTER_UNKNOWN }

/**
 * A missing setting defaults to 1, so mobile data reads as on.
 */
internal fun Context.readMobileDataOn(): Boolean = Settings.Global.getInt(contentResolver, "mobile_data", 1) == 1

/**
 * A missing setting defaults to 0, so auto-rotate reads as off.
 */
internal fun ContentResolver.readRotateOn(): Boolean = Settings.System.getInt(this, Settings.System.ACCELEROMETER_ROTATION, 0) == 1

/**
 * A missing setting defaults to 0, so airplane mode reads as off.
 */
internal fun readAirplaneOn(resolver: ContentResolver): Boolean = Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1

/** Hotspot state from the hidden getWifiApState (13 = enabled), as the toggle reads it. */
internal fun readHotspotOn(wm: WifiManager?): Boolean =
    wm?.let { runCatching { it.javaClass.getMethod("getWifiApState").invoke(it) as Int == 13 }.getOrDefault(false) } ?: false

/** 5G / 4G / 3G / 2G for a data network type; empty when unknown. */
internal fun Int.cellNetworkLabel(): String = when (this) {
    TelephonyManager.NETWORK_TYPE_NR -> "5G"
    // IWLAN is grouped with LTE and shown as 4G.
    TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> "4G"
    TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA,
    TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_EVDO_0,
    TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_TD_SCDMA -> "3G"
    TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_CDMA,
    TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_GSM -> "2G"
    else -> ""
}

internal fun readMemStatus(context: Context): MemStatus {
    val info = ActivityManager.MemoryInfo()
    // If the service is missing, getMemoryInfo is not called and the totals stay 0, which
    // usedPercent maps to 0%.
    context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(info)
    // usedPercent example: total 8 GB with 2 GB available gives (8 - 2) * 100 / 8 = 75.
    return MemStatus(info.totalMem, info.availMem)
}

/**
 * Measures the data partition; any failure yields 0 and 0, shown as 0% used.
 */
internal fun readStorageStatus(): MemStatus = runCatching {
    val fs = StatFs(Environment.getDataDirectory().path)
    MemStatus(fs.totalBytes, fs.availableBytes)
}.getOrDefault(MemStatus(0, 0))

/** Used share of [MemStatus] in percent; 0 when the total is unknown. */
internal fun MemStatus.usedPercent(): Int = if (total <= 0) 0 else ((total - avail) * 100 / total).toInt()

// ── Remembered states, each kept current by its listener while the widget is shown ──

@Composable
internal fun rememberBatteryStatus(): State<BatteryStatus> {
    val context = LocalContext.current
    // -1 until the first reading, which rememberLiveValue shows as --%.
    val status = remember { mutableStateOf(BatteryStatus(-1, false)) }
    DisposableEffect(context) {
        val receiver = BatteryReceiver(status)
        // The battery-changed broadcast is sticky, so registering returns the last intent; it is
        // read at once instead of waiting for the next change. If registration throws, the state
        // keeps -1.
        runCatching { context.registerReceiver(receiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) }
            .getOrNull()?.let { status.value = readBatteryStatus(it) }
        BatteryReceiverDisposable(this, context, receiver)
    }
    return status
}

@Composable
internal fun rememberWifiStatus(): State<WifiStatus?> {
    val context = LocalContext.current
    // Null until the effect reads, and stays null when either manager is missing; callers compare
    // enabled with true, so null reads as off.
    val status = remember { mutableStateOf<WifiStatus?>(null) }
    DisposableEffect(context) {
        val wm = context.applicationContext.getSystemService(WifiManager::class.java)
        val cm = context.getSystemService(ConnectivityManager::class.java)
        if (wm == null || cm == null) return@DisposableEffect CellStatusNoOpDisposable()
        val receiver = WifiReceiver(wm, cm, status)
        // The first read happens before registering so the tile shows a value immediately.
        status.value = readWifiStatus(wm, cm)
        // Enabled state, network state and signal strength changes all trigger a re-read.
        context.registerReceiver(receiver, IntentFilter().apply {
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            addAction(WifiManager.RSSI_CHANGED_ACTION)
        })
        WifiDisposable(context, receiver)
    }
    return status
}

@Composable
internal fun rememberBluetoothStatus(): State<BluetoothStatus> {
    val context = LocalContext.current
    // The first read runs during composition, so no placeholder value is shown.
    val status = remember { mutableStateOf(context.readBluetoothStatus()) }
    DisposableEffect(context) {
        val receiver = BluetoothStatusReceiver(context, status)
        context.registerReceiver(receiver, IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED)
            // The device battery-level action is given by its string name.
            addAction("android.bluetooth.device.action.BATTERY_LEVEL_CHANGED")
        })
        BluetoothStatusDisposable(this, context, receiver)
    }
    return status
}

@Composable
internal fun rememberBrightness(): State<BrightnessStatus> {
    val context = LocalContext.current
    val resolver = context.contentResolver
    val status = remember { mutableStateOf(resolver.readBrightness()) }
    DisposableEffect(resolver) {
        val observer = BrightnessObserver(resolver, status)
        // One observer watches both the level and the mode, so a change to either re-reads both
        // fields.
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS), false, observer)
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE), false, observer)
        BrightnessStatusDisposable(this, resolver, observer)
    }
    return status
}

@Composable
internal fun rememberVolume(): State<VolumeStatus> {
    val context = LocalContext.current
    val am = context.getSystemService(AudioManager::class.java)
    // The fallback keeps max at 1 for the same division reason as readVolume.
    val status = remember { mutableStateOf(am?.let { readVolume(it) } ?: VolumeStatus(0, 1)) }
    DisposableEffect(am) {
        if (am == null) return@DisposableEffect CellStatusNoOpDisposable()
        val observer = VolumeObserver(am, status)
        val receiver = VolumeReceiver(am, status)
        // Observes all of Settings.System with descendants and the volume-changed broadcast; both
        // write to the same state.
        context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, observer)
        context.registerReceiver(receiver, IntentFilter("android.media.VOLUME_CHANGED_ACTION"))
        VolumeDisposable(context.contentResolver, observer, context, receiver)
    }
    return status
}

@Suppress("DEPRECATION")
@Composable
internal fun rememberCellStatus(): State<CellStatus> {
    val context = LocalContext.current
    val tm = context.getSystemService(TelephonyManager::class.java)
    // -1 and an empty network label until the listener reports; an empty label shows as no signal
    // in rememberLiveValue.
    val status = remember { mutableStateOf(CellStatus(-1, "")) }
    DisposableEffect(tm) {
        if (tm == null) return@DisposableEffect CellStatusNoOpDisposable()
        // Creating the listener is guarded; if it throws, nothing is registered and the state
        // keeps its initial value.
        val listener = runCatching { CellStatusListener(tm, status) }.getOrNull()
            ?: return@DisposableEffect CellStatusNoOpDisposable()
        // Registration failures are ignored; the disposable is still returned.
        runCatching { tm.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS) }
        CellStatusDisposable(this, tm, listener)
    }
    return status
}

@Composable
internal fun rememberAirplaneOn(): State<Boolean> {
    val context = LocalContext.current
    val on = remember { mutableStateOf(readAirplaneOn(context.contentResolver)) }
    DisposableEffect(context) {
        val observer = AirplaneModeObserver(context, on)
        context.contentResolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.AIRPLANE_MODE_ON), false, observer)
        AirplaneObserverDisposable(this, context, observer)
    }
    return on
}

@Composable
internal fun rememberRotateOn(): State<Boolean> {
    val context = LocalContext.current
    val on = remember { mutableStateOf(context.contentResolver.readRotateOn()) }
    DisposableEffect(context) {
        val observer = RotateOnObserver(context, on)
        context.contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, observer)
        RotateOnDisposable(this, context, observer)
    }
    return on
}

@Composable
internal fun rememberMobileDataOn(): State<Boolean> {
    val context = LocalContext.current
    val on = remember { mutableStateOf(context.readMobileDataOn()) }
    DisposableEffect(context) {
        val observer = MobileDataObserver(context, on)
        context.contentResolver.registerContentObserver(Settings.Global.getUriFor("mobile_data"), false, observer)
        MobileDataDisposable(this, context, observer)
    }
    return on
}

@Composable
internal fun rememberDndOn(): State<Boolean> {
    val context = LocalContext.current
    val nm = context.getSystemService(NotificationManager::class.java)
    val on = remember { mutableStateOf(nm?.readDndOn() ?: false) }
    DisposableEffect(nm) {
        if (nm == null) return@DisposableEffect CellStatusNoOpDisposable()
        val receiver = DndReceiver(nm, on)
        context.registerReceiver(receiver, IntentFilter(NotificationManager.ACTION_INTERRUPTION_FILTER_CHANGED))
        DndDisposable(this, context, receiver)
    }
    return on
}

/** Torch state from the camera callback; null while no camera has reported. */
@Composable
internal fun rememberTorchOn(): State<Boolean?> {
    val context = LocalContext.current
    val on = remember { mutableStateOf<Boolean?>(false) }
    DisposableEffect(context) {
        val cm = context.getSystemService(CameraManager::class.java) ?: return@DisposableEffect CellStatusNoOpDisposable()
        val callback = TorchModeCallback(on)
        runCatching { cm.registerTorchCallback(callback, Handler(Looper.getMainLooper())) }
        TorchDisposable(cm, callback)
    }
    return on
}

/** Hotspot state, re-read on the (hidden) AP state broadcast. */
@Composable
internal fun rememberHotspotOn(): State<Boolean> {
    val context = LocalContext.current
    val wm = context.applicationContext.getSystemService(WifiManager::class.java)
    val on = remember { mutableStateOf(readHotspotOn(wm)) }
    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            // The intent is ignored; each broadcast re-reads the state through the same captured
            // WifiManager.
            override fun onReceive(c: Context?, i: Intent?) { on.value = readHotspotOn(wm) }
        }
        context.registerReceiver(receiver, IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"))
        // Unregistering is guarded so a receiver that is no longer registered does not throw
        // during disposal.
        onDispose { runCatching { context.unregisterReceiver(receiver) } }
    }
    return on
}

/** Compass heading in degrees (0 = north), from the accelerometer and magnetometer. */
@Composable
internal fun rememberAzimuth(): State<Float> {
    val context = LocalContext.current
    val azimuth = remember { mutableStateOf(0f) }
    DisposableEffect(context) {
        val sm = context.getSystemService(SensorManager::class.java) ?: return@DisposableEffect CellStatusNoOpDisposable()
        // The listener gets two three-element buffers, each with a flag, plus a nine-element
        // buffer, all new for each effect run.
        val listener = AzimuthListener(FloatArray(3), Ref.BooleanRef(), FloatArray(3), Ref.BooleanRef(), FloatArray(9), azimuth)
        // Only sensors the device has are registered; without either one the heading can stay at
        // its initial 0.
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) }
        sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.let { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) }
        AzimuthListenerDisposable(this, sm, listener)
    }
    return azimuth
}

/** Memory or storage use, polled every few seconds. */
@Composable
internal fun rememberMemStatus(storage: Boolean): State<MemStatus> {
    val context = LocalContext.current
    // Keyed on storage, so switching between RAM and storage restarts the loop. The first value is
    // read synchronously, and the loop ends when produceState's coroutine is cancelled.
    return produceState(if (storage) readStorageStatus() else readMemStatus(context), storage) {
        while (true) {
            value = if (storage) readStorageStatus() else readMemStatus(context)
            // Storage is polled every 60 seconds and RAM every 5 seconds.
            delay(if (storage) 60_000L else 5_000L)
        }
    }
}

/** Whether the state a toggle op switches is on now (mute = media volume at 0). */
@Composable
internal fun rememberToggleOn(op: String?): Boolean = when (op) {
    "MUTE_TOGGLE" -> rememberVolume().value.level == 0
    "DND_TOGGLE" -> rememberDndOn().value
    "TORCH" -> rememberTorchOn().value == true
    "BLUETOOTH_TOGGLE" -> rememberBluetoothStatus().value.enabled
    "WIFI_TOGGLE" -> rememberWifiStatus().value?.enabled == true
    "AIRPLANE_TOGGLE" -> rememberAirplaneOn().value
    "ROTATE_TOGGLE" -> rememberRotateOn().value
    "MOBILE_DATA_TOGGLE" -> rememberMobileDataOn().value
    "HOTSPOT_TOGGLE" -> rememberHotspotOn().value
    "AUTO_BRIGHTNESS_TOGGLE" -> rememberBrightness().value.auto
    else -> false
}

private fun onOff(on: Boolean) = if (on) "开启" else "关闭"

/** The live text of a label bound to a [LabelBind] id. */
@Composable
internal fun rememberLiveValue(key: String): String = when (key) {
    // Mute is judged only by the media stream level being 0.
    LabelBind.MUTE -> if (rememberVolume().value.level == 0) "已静音" else "未静音"
    LabelBind.DND -> onOff(rememberDndOn().value)
    LabelBind.BLUETOOTH -> onOff(rememberBluetoothStatus().value.enabled)
    LabelBind.TORCH -> onOff(rememberTorchOn().value == true)
    LabelBind.AIRPLANE -> onOff(rememberAirplaneOn().value)
    LabelBind.WIFI -> onOff(rememberWifiStatus().value?.enabled == true)
    LabelBind.ROTATE -> onOff(rememberRotateOn().value)
    LabelBind.MOBILE_DATA -> onOff(rememberMobileDataOn().value)
    LabelBind.HOTSPOT -> onOff(rememberHotspotOn().value)
    // A negative percent, i.e. unknown, shows as --%.
    LabelBind.BATTERY -> rememberBatteryStatus().value.pct.let { if (it < 0) "--%" else "$it%" }
    LabelBind.CHARGING -> if (rememberBatteryStatus().value.charging) "充电中" else "未充电"
    // A null SSID, whether disconnected or unnamed, shows as not connected.
    LabelBind.WIFI_NAME -> rememberWifiStatus().value?.ssid ?: "未连接"
    LabelBind.BT_DEVICE -> rememberBluetoothStatus().value.deviceName ?: "未连接"
    // With no cached device level the label shows --.
    LabelBind.BT_BATTERY -> rememberBluetoothStatus().value.battery?.let { "$it%" } ?: "--"
    LabelBind.CELL_NET -> rememberCellStatus().value.net.ifEmpty { "无信号" }
    // Volume as a percent of max, e.g. level 7 of 15 gives 700 / 15 = 46%.
    LabelBind.VOLUME -> rememberVolume().value.let { "${it.level * 100 / it.max}%" }
    // Brightness on the 0..255 scale as a percent, e.g. 128 gives 12800 / 255 = 50%.
    LabelBind.BRIGHTNESS -> "${rememberBrightness().value.value * 100 / 255}%"
    LabelBind.RAM -> "${rememberMemStatus(false).value.usedPercent()}%"
    LabelBind.STORAGE -> "${rememberMemStatus(true).value.usedPercent()}%"
    // The heading is rounded and wrapped, so 359.6 rounds to 360 and shows as 0°.
    LabelBind.COMPASS -> "${rememberAzimuth().value.roundToInt() % 360}°"
    // Time and date text are refreshed at a 60-second interval.
    LabelBind.TIME -> rememberClockText("HH:mm", 60_000L)
    LabelBind.DATE -> rememberClockText("M月d日", 60_000L)
    else -> key
}
