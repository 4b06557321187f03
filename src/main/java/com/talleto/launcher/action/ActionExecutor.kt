/*
 * Turns a WidgetAction into a device-side effect. execute dispatches on the action's kind to URL,
 * app, shortcut or launcher-operation handlers, and each handler reports through a Boolean whether
 * its step went through. Launcher operations are first checked against LauncherOps. Internal ones
 * go back to the caller's callback; the rest map to settings screens, device services or
 * accessibility global actions. Most handlers wrap startActivity in runCatching with
 * FLAG_ACTIVITY_NEW_TASK, because the Context need not be an Activity, and show a short toast on
 * failure. Torch state lives in this object across calls, and the pre-mute volume is kept in
 * shared preferences.
 */
package com.talleto.launcher.action

import android.accessibilityservice.AccessibilityService
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import com.talleto.launcher.R
import com.talleto.launcher.admin.ScreenOffAdminReceiver
import com.talleto.launcher.data.AppShortcutProvider
import com.talleto.launcher.data.WidgetAction

/**
 * A single shared instance, so the torch fields below persist for the life of the process and are
 * shared by every caller.
 */
object ActionExecutor {
    /**
     * Returns false for a null action or an unknown kind. onLauncherOp defaults to a no-op, so an
     * internal launcher op still reports true when no callback is supplied.
     */
    fun execute(
        context: Context,
        action: WidgetAction?,
        onLauncherOp: (String) -> Unit = {}
    ): Boolean {
        if (action == null) return false
        return when (action.kind) {
            "OPEN_URL" -> openUrl(context, action.value)
            "OPEN_APP" -> launchApp(context, action.value)
            "LAUNCHER" -> executeLauncherOp(context, action.value, onLauncherOp)
            "OPEN_SHORTCUT" -> openShortcut(context, action.value)
            else -> false
        }
    }

    private fun executeLauncherOp(
        context: Context,
        opId: String?,
        onLauncherOp: (String) -> Unit
    ): Boolean {
        if (opId == null) return false
        // Ids unknown to LauncherOps are rejected before any dispatch, so such an id never reaches
        // the when below even if its text matches a branch.
        LauncherOps.byId(opId) ?: return false
        // Internal ops are not performed here: the caller's callback does the work and success is
        // assumed.
        if (LauncherOps.isInternal(opId)) {
            onLauncherOp(opId)
            return true
        }
        // Ids with no branch fall through to the accessibility path, which shows a toast and fails
        // when no global action maps to the id.
        return when (opId) {
            "LOCK_SCREEN" -> lockScreen(context)
            "SET_WALLPAPER" -> setWallpaper(context)
            "VOICE_ASSISTANT" -> voiceAssistant(context)
            "SYSTEM_HOME" -> goSystemHome(context)
            "RESTART_LAUNCHER" -> restartLauncher(context)
            "WIFI_PANEL" -> openWifiPanel(context)
            "TORCH" -> toggleTorch(context)
            "MUTE_TOGGLE" -> toggleMute(context)
            "BLUETOOTH_SETTINGS" -> openBluetoothSettings(context)
            "WIFI_SETTINGS" -> openSettingsPage(context, Settings.ACTION_WIFI_SETTINGS)
            "AIRPLANE_SETTINGS" -> openSettingsPage(context, Settings.ACTION_AIRPLANE_MODE_SETTINGS)
            "ROTATE_SETTINGS" -> openSettingsPage(context, Settings.ACTION_DISPLAY_SETTINGS)
            "DATA_SETTINGS" -> openSettingsPage(context, Settings.ACTION_DATA_USAGE_SETTINGS)
            "HOTSPOT_SETTINGS" -> openTetherSettings(context)
            "DIALER" -> openDialer(context)
            "SMS" -> openSms(context)
            else -> performA11yOp(context, opId)
        }
    }

    /**
     * Locking needs ScreenOffAdminReceiver to be an active device admin. Without it the user gets
     * a toast and the system add-admin screen, and false is returned even if that screen opens, so
     * nothing is locked on that tap.
     */
    fun lockScreen(context: Context): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, ScreenOffAdminReceiver::class.java)
        return if (dpm.isAdminActive(admin)) {
            // lockNow can throw, for example a SecurityException when the admin lacks the
            // force-lock policy; the failure becomes a toast and false.
            runCatching {
                dpm.lockNow()
            }.onFailure {
                toast(context, context.getString(R.string.action_lock_failed))
            }.isSuccess
        } else {
            toast(context, context.getString(R.string.action_lock_no_admin))
            // A failure to open the add-admin screen is ignored, since the result is false either
            // way.
            runCatching {
                val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
                    putExtra(
                        DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        context.getString(R.string.accessibility_service_desc)
                    )
                }
                context.startActivity(intent)
            }
            false
        }
    }

    private fun setWallpaper(context: Context): Boolean {
        // A null chooser title leaves the system's default title; the user picks among the
        // installed wallpaper pickers.
        val chooser = Intent.createChooser(
            Intent(Intent.ACTION_SET_WALLPAPER),
            null
        )
        return runCatching {
            context.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrElse {
            toast(context, context.getString(R.string.action_wallpaper_failed))
            false
        }
    }

    private fun voiceAssistant(context: Context): Boolean {
        val intent = Intent(Intent.ACTION_VOICE_COMMAND)
        return runCatching {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrElse {
            toast(context, context.getString(R.string.action_voice_failed))
            false
        }
    }

    private fun goSystemHome(context: Context): Boolean {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        return runCatching {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrElse {
            toast(context, context.getString(R.string.action_op_failed))
            false
        }
    }

    /**
     * Starts this app's own launch activity with CLEAR_TASK, then kills the current process so the
     * activity comes up in a fresh one. The kill happens whether or not a launch intent was found
     * or started.
     */
    private fun restartLauncher(context: Context): Boolean {
        val pm = context.packageManager
        val intent = pm.getLaunchIntentForPackage(context.packageName)
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent != null) {
            runCatching { context.startActivity(intent) }
        }
        android.os.Process.killProcess(android.os.Process.myPid())
        return true
    }

    /**
     * On Android 10 (Q) and later the inline internet panel is tried first. If it cannot start, or
     * on older versions, the full Wi-Fi settings page is opened, and only that last failure shows
     * a toast.
     */
    private fun openWifiPanel(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val panelIntent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val ok = runCatching { context.startActivity(panelIntent); true }.getOrDefault(false)
            if (ok) return true
        }
        return runCatching {
            context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrElse {
            toast(context, context.getString(R.string.action_op_failed))
            false
        }
    }

    private fun openBluetoothSettings(context: Context): Boolean {
        return runCatching {
            context.startActivity(
                Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        }.getOrElse {
            toast(context, context.getString(R.string.action_op_failed))
            false
        }
    }

    /**
     * A failed page is retried once with ACTION_WIRELESS_SETTINGS, and the check on action ends
     * the recursion when the wireless page itself fails. Example: DATA_SETTINGS fails, then
     * wireless settings is tried; if that also fails, false comes back with no toast.
     */
    private fun openSettingsPage(context: Context, action: String): Boolean {
        val ok = runCatching {
            context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrDefault(false)
        if (ok || action == Settings.ACTION_WIRELESS_SETTINGS) return ok
        return openSettingsPage(context, Settings.ACTION_WIRELESS_SETTINGS)
    }

    /**
     * The tether action is given as a literal string. If it fails to start, wireless settings is
     * tried through openSettingsPage, which adds no further fallback for that action.
     */
    private fun openTetherSettings(context: Context): Boolean {
        val ok = runCatching {
            context.startActivity(
                Intent("android.settings.TETHER_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        }.isSuccess
        return ok || openSettingsPage(context, Settings.ACTION_WIRELESS_SETTINGS)
    }

    /**
     * Last torch state reported by the torch callback; toggleTorch requests the opposite of it.
     */
    private var torchOn = false
    /**
     * Registered on the first toggle and then kept, so torchOn follows torch changes made outside
     * the launcher too.
     */
    private var torchCallback: CameraManager.TorchCallback? = null

    private fun toggleTorch(context: Context): Boolean {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // A registration failure is swallowed; torchCallback stays null and registration is tried
        // again on the next toggle.
        if (torchCallback == null) {
            runCatching {
                val callback = object : CameraManager.TorchCallback() {
                    override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                        torchOn = enabled
                    }
                }
                manager.registerTorchCallback(callback, null)
                torchCallback = callback
            }
        }
        // Picks the first camera that reports a flash unit. FLASH_INFO_AVAILABLE can be null,
        // hence the comparison with true.
        val cameraId = manager.cameraIdList.firstOrNull { id ->
            manager.getCameraCharacteristics(id)
                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }
        if (cameraId == null) {
            toast(context, context.getString(R.string.action_torch_unavailable))
            return false
        }
        return runCatching {
            // torchOn is not written on success; the callback updates it once the camera service
            // reports the new mode.
            manager.setTorchMode(cameraId, !torchOn)
            true
        }.getOrElse {
            // After a failure the state is reset to off, so the next tap asks for the torch to
            // turn on.
            torchOn = false
            toast(context, context.getString(R.string.action_torch_failed))
            false
        }
    }

    /**
     * Acts only on the media stream. Example: max 15, current 9, so 9 is saved and the volume set
     * to 0; the next tap restores 9. With nothing saved the restore is 15 / 2 = 7, and coerceIn(1,
     * max) pulls a saved value above a smaller max back into range.
     */
    private fun toggleMute(context: Context): Boolean {
        val audio = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        return runCatching {
            // coerceAtLeast(1) keeps the coerceIn range below valid, since coerceIn throws when
            // its maximum is under its minimum.
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
            val cur = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
            val prefs = context.getSharedPreferences("launcher_ops", Context.MODE_PRIVATE)
            if (cur > 0) {
                // Remember the current volume so unmuting can restore it
                prefs.edit().putInt("mute_restore_volume", cur).apply()
                // Flags of 0 change the volume without showing the system volume UI.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
            } else {
                val restore = prefs.getInt("mute_restore_volume", max / 2)
                    .coerceIn(1, max)
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, restore, 0)
            }
            true
        }.getOrDefault(false)
    }

    private fun openDialer(context: Context): Boolean {
        return runCatching {
            context.startActivity(
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        }.getOrElse {
            toast(context, context.getString(R.string.action_dial_failed))
            false
        }
    }

    private fun openSms(context: Context): Boolean {
        return runCatching {
            context.startActivity(
                Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        }.getOrElse {
            toast(context, context.getString(R.string.action_sms_failed))
            false
        }
    }

    /**
     * Handles only ids that LauncherAccessibilityService maps to a global action. If the service
     * is disabled, accessibility settings is opened and false returned. If performGlobal fails and
     * no service instance exists, the toast says the service is not ready.
     */
    private fun performA11yOp(context: Context, op: String): Boolean {
        val global = LauncherAccessibilityService.globalActionFor(op)
        if (global != null) {
            if (!LauncherAccessibilityService.isEnabled(context)) {
                toast(context, context.getString(R.string.action_a11y_needed))
                runCatching {
                    context.startActivity(
                        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
                return false
            }
            val ok = LauncherAccessibilityService.performGlobal(global)
            if (!ok && LauncherAccessibilityService.instance == null) {
                toast(context, context.getString(R.string.action_a11y_not_ready))
            }
            return ok
        }
        toast(context, context.getString(R.string.action_op_failed))
        return false
    }

    /**
     * Three steps, each reached only when the one before fails or is unavailable: the status bar
     * service, then the accessibility notifications action, then sending the user to accessibility
     * settings.
     */
    fun expandNotificationsPanel(context: Context): Boolean {
        // The status bar service method is not public, so it is called via reflection
        val viaService = runCatching {
            // return@runCatching false leaves the lambda when the service is missing, so the
            // accessibility path is tried next.
            val service = context.getSystemService("statusbar") ?: return@runCatching false
            service.javaClass.getMethod("expandNotificationsPanel").invoke(service)
            true
        }.getOrDefault(false)
        if (viaService) return true

        if (LauncherAccessibilityService.isEnabled(context)) {
            val ok = LauncherAccessibilityService.performGlobal(
                AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS
            )
            if (ok) return true
            if (LauncherAccessibilityService.instance == null) {
                toast(context, context.getString(R.string.action_a11y_not_ready))
            }
            return false
        }

        toast(context, context.getString(R.string.action_notifications_need_a11y))
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        return false
    }

    /**
     * A null or blank package fails with no toast. A package with no launch activity, including
     * one that is not installed, gets the not-found toast.
     */
    private fun launchApp(context: Context, packageName: String?): Boolean {
        if (packageName.isNullOrBlank()) return false
        val pm = context.packageManager
        val intent = pm.getLaunchIntentForPackage(packageName)
        if (intent == null) {
            toast(context, context.getString(R.string.action_app_not_found))
            return false
        }
        return runCatching {
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        }.getOrElse {
            toast(context, context.getString(R.string.action_launch_failed))
            false
        }
    }

    private fun openShortcut(context: Context, value: String?): Boolean {
        // The value is split into package and shortcut id. An unparseable value fails with no
        // toast, and a failed start shows a fixed literal message rather than a string resource.
        val parsed = WidgetAction.parseShortcutValue(value) ?: return false
        val (pkg, shortcutId) = parsed
        if (AppShortcutProvider.start(context, pkg, shortcutId)) {
            return true
        }
        toast(context, "无法打开快捷方式，请确认无疆桌面已设为默认桌面")
        return false
    }

    fun openUrlIn(context: Context, url: String?, browserPkg: String? = null): Boolean {
        val raw = url?.trim().orEmpty()
        if (raw.isEmpty()) return false
        val normalized = when {
            raw.startsWith("http://") || raw.startsWith("https://") -> raw
            else -> "https://$raw"
        }
        val baseIntent = Intent(Intent.ACTION_VIEW, Uri.parse(normalized))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A pinned browser is used only when resolveActivity finds it. Otherwise, or with no
        // browserPkg, the system chooses the handler for the unpinned intent.
        if (!browserPkg.isNullOrBlank()) {
            // Copying baseIntent keeps its data and flags while leaving the unpinned intent free
            // for the fallback.
            val pinned = Intent(baseIntent).setPackage(browserPkg)
            val resolvable = runCatching {
                context.packageManager.resolveActivity(pinned, 0)
            }.getOrNull() != null
            if (resolvable) {
                // Once the pinned browser resolves, a failure to start it ends with a toast and
                // does not fall back to the default handler.
                return runCatching { context.startActivity(pinned); true }.getOrElse {
                    toast(context, context.getString(R.string.action_url_failed)); false
                }
            }
        }
        return runCatching {
            context.startActivity(baseIntent)
            true
        }.getOrElse {
            toast(context, context.getString(R.string.action_url_failed))
            false
        }
    }

    private fun openUrl(context: Context, url: String?): Boolean = openUrlIn(context, url, null)

    private fun toast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
