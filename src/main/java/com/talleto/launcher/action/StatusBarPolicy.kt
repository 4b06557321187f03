package com.talleto.launcher.action

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log

/**
 * Whole-device status-bar visibility via the `policy_control` global.
 *
 * ⚠ Device-wide: `policy_control` is a GLOBAL setting (shared by every app).
 * Only the `immersive.status` entry is replaced; all other entries are kept.
 * Requires `WRITE_SECURE_SETTINGS`.
 */
object StatusBarPolicy {

    private const val KEY = "policy_control"

    fun canWrite(context: Context): Boolean =
        context.checkSelfPermission("android.permission.WRITE_SECURE_SETTINGS") ==
            PackageManager.PERMISSION_GRANTED

    /** @return true if the setting was written. */
    fun apply(context: Context, hidden: Boolean): Boolean = try {
        // An unset global reads as null and becomes "". Splitting that gives one blank piece,
        // which the filter drops.
        val current = Settings.Global.getString(context.contentResolver, KEY) ?: ""
        // Modify ONLY the immersive.status entry; leave everything else untouched.
        val entries = current.split(',').filter { it.isNotBlank() }
            .filterNot { it.startsWith("immersive.status=") }
        // The status entry always moves to the end. For example,
        // "immersive.full=*,immersive.status=null" with hidden=true becomes
        // "immersive.full=*,immersive.status=*".
        val next = (entries + if (hidden) "immersive.status=*" else "immersive.status=null")
            .joinToString(",")
        Settings.Global.putString(context.contentResolver, KEY, next)
        true
    } catch (t: Throwable) {
        Log.w("StatusBarPolicy", "write policy_control failed: ${t.message}")
        false
    }
}
