package com.talleto.launcher.action

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

import com.talleto.launcher.data.LauncherRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Bare AccessibilityService host. Used as:
 *   - source of `performGlobalAction(id)` for system-wide ops (back/recents/...)
 *   - window-manager-attached-to context for over-apps overlays
 *
 * Lifecycle:
 *   - The OS holds a singleton instance of this class while the user has it
 *     enabled in Settings → Accessibility. [LauncherAccessibilityService.instance]
 *     gives access only when bound.
 *   - [isEnabled] reads the system setting directly (does NOT require bind) so
 *     the Settings UI can show the toggle state correctly even when the
 *     launcher hasn't received onServiceConnected yet.
 *
 * [ensureConnected] writes the service name back to the system setting if it
 * isn't already there, and forces a rebind if it is listed but not bound.
 *
 * Self-bind bootstrap via WRITE_SECURE_SETTINGS:
 *   - [trySelfEnable] writes ourselves into `enabled_accessibility_services`
 *     and sets `accessibility_enabled=1`. Once the system picks up the
 *     change, `onServiceConnected` fires asynchronously and [instance]
 *     becomes non-null.
 *   - Requires `WRITE_SECURE_SETTINGS`, which can be granted via
 *     `adb shell pm grant com.talleto.launcher android.permission.WRITE_SECURE_SETTINGS`.
 */
class LauncherAccessibilityService : AccessibilityService() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onServiceConnected() {
        instance = this
        android.util.Log.i(TAG, "onServiceConnected: accessibility service bound, instance set")
        // Notify the gesture service that the a11y binding is back.
        GestureNavService.instance?.onA11yReconnected()
        // When a11y binds, also try to bring the gesture service up if it isn't running.
        ensureGestureServiceRunning()
    }

    /**
     * Idempotent "make sure the gesture listener is up" call. No-op if
     * already running, no-op if the global gesture flag is off.
     */
    private fun ensureGestureServiceRunning() {
        if (GestureNavService.isRunning) return
        scope.launch {
            val enabled = runCatching {
                LauncherRepository.settingsFlow(this@LauncherAccessibilityService).first().gestureNavGlobalEnabled
            }.getOrDefault(false)
            if (!enabled) return@launch

            // Retry a few times instead of only trying once per a11y reconnect.
            repeat(5) {
                if (GestureNavService.isRunning) return@launch
                if (GestureNavService.start(this@LauncherAccessibilityService)) return@launch
                delay(3_000L)
            }
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // No-op: we only use this service as a privileged performGlobalAction
        // and overlay host.
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        android.util.Log.w(TAG, "onDestroy: accessibility service unbound")
        instance = null
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = ""

        /** Active running instance — null when the service hasn't connected.
         *  Volatile so cross-thread reads see updates promptly. */
        @Volatile
        var instance: LauncherAccessibilityService? = null
            private set

        /** The most recent exception raised by [addOverlayView]. Cleared on
         *  each successful attach; preserved on failure so callers can branch
         *  on the exception type. */
        @Volatile
        var lastAddViewFailure: Throwable? = null
            private set

        /** Last time we triggered a rebind. Rate-limits rebinds so a loop of
         *  BadTokenException on every attach doesn't disable the
         *  accessibility service over and over. */
        @Volatile
        private var lastForceRebindAt: Long = 0L

        /**
         * Returns true if this service is enabled, based on our own [instance]
         * (which only becomes non-null when the OS actually bound us) OR
         * the system setting.
         */
        fun isEnabled(context: Context): Boolean {
            if (instance != null) return true
            val expected = ComponentName(context, LauncherAccessibilityService::class.java).flattenToString()
            val secureRaw = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            return secureRaw.split(':').any { it.equals(expected, ignoreCase = true) || it.endsWith("/${LauncherAccessibilityService::class.java.name}", ignoreCase = true) }
        }

        /**
         * Queries the live AccessibilityManager directly for accessibility
         * services that are enabled right now. This is stronger than reading
         * `enabled_accessibility_services`, because a service can be listed
         * there yet still fail to bind.
         */
        fun isBound(context: Context): Boolean {
            if (instance != null) return true
            return runCatching {
                val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
                val services =
                    am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                services.any { info ->
                    info.id.equals(expected(context), ignoreCase = true) ||
                        info.id.endsWith("/${LauncherAccessibilityService::class.java.name}", ignoreCase = true)
                }
            }.getOrDefault(false)
        }

        /**
         * Make sure our component is in `enabled_accessibility_services` and bound.
         * Returns true if already bound or listed and bound; otherwise returns the
         * result of writing ourselves back.
         *
         * If the service is listed but not bound, drop and re-add the entry to
         * force a fresh onServiceConnected.
         */
        fun ensureConnected(context: Context): Boolean {
            // Already bound — definitionally enabled + connected.
            if (instance != null) return true
            if (!isEnabled(context)) {
                return trySelfEnable(context)
            }
            // Listed but haven't seen onServiceConnected — remove + add forces
            // the manager to re-instantiate the service.
            if (isBound(context)) return true
            android.util.Log.i(TAG, "ensureConnected: listed but not bound (post-install disconnect), force rebind")
            return writeBackAfterRemove(context)
        }

        /** Remove ourselves from `enabled_accessibility_services` once, then
         *  put us back after a 400ms wait so the framework's accessibility
         *  manager has time to process the state change between the two
         *  writes. Sets the secure flag both times to keep accessibility on. */
        private fun writeBackAfterRemove(context: Context): Boolean {
            val expected = expected(context)
            val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())
            runCatching {
                val remaining = currentList(context).filter { !it.equals(expected, ignoreCase = true) }
                putAccessibilitySetting(context, remaining.joinToString(":"))
                mainHandler.postDelayed({
                    runCatching {
                        val now = currentList(context).filter { !it.equals(expected, ignoreCase = true) }
                        putAccessibilitySetting(context, (now + expected).joinToString(":"))
                    }
                }, 400L)
            }.onFailure {
                android.util.Log.i(TAG, "writeBackAfterRemove failed (no WRITE_SECURE_SETTINGS?): ${it.message}")
                return false
            }
            return true
        }

        /** Force a fresh `onServiceConnected` by removing our entry, waiting,
         *  and putting it back. Used as a recovery after BadTokenException on
         *  `addView`. Rate-limited to one rebind per 30 seconds. */
        fun forceRebind(context: Context): Boolean {
            val now = System.currentTimeMillis()
            if (now - lastForceRebindAt < 30_000L) return false
            lastForceRebindAt = now
            android.util.Log.w(TAG, "forceRebind: a11y window token broken, removing and rewriting for fresh onServiceConnected")
            return writeBackAfterRemove(context)
        }

        /** Tear down + re-attach the a11y binding immediately. Same mechanism as [forceRebind]
         *  but caller-controlled (no rate-limit) for user-initiated recovery flows. */
        fun rebindNow(context: Context): Boolean {
            lastForceRebindAt = System.currentTimeMillis()
            android.util.Log.w(TAG, "rebindNow: user-initiated a11y remove + write back")
            return writeBackAfterRemove(context)
        }

        /**
         * Try to enable the accessibility service via WRITE_SECURE_SETTINGS, so
         * the user doesn't have to walk through Settings → Accessibility.
         * `onServiceConnected()` fires asynchronously afterwards, so the caller
         * should NOT try to act in the same frame.
         *
         * Returns true on success, false on failure (no permission, or a rebind
         * was issued less than 2 seconds ago).
         */
        fun trySelfEnable(context: Context): Boolean {
            if (isEnabled(context)) return true
            // Re-entry guard: don't re-issue the write within 2 seconds of the last rebind.
            val now = System.currentTimeMillis()
            if (now - lastForceRebindAt < 2_000L) {
                android.util.Log.i(TAG, "trySelfEnable: recent forceRebind in flight, skip")
                return false
            }
            android.util.Log.i(TAG, "trySelfEnable: service not listed, writing back")
            // Not listed: just add ourselves without a remove/add cycle.
            val expected = expected(context)
            val current = currentList(context)
            val newList = current + expected
            return putAccessibilitySetting(context, newList.joinToString(":"))
        }

        private fun expected(context: Context): String =
            ComponentName(context, LauncherAccessibilityService::class.java).flattenToString()

        private fun currentList(context: Context): List<String> {
            val raw = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return emptyList()
            return raw.split(':').filter { it.isNotBlank() }
        }

        private fun putAccessibilitySetting(context: Context, newList: String): Boolean {
            // Write Settings.Secure directly from the calling thread; failures
            // (e.g. missing WRITE_SECURE_SETTINGS) are caught and reported as false.
            val flipped = runCatching {
                Settings.Secure.putInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
            }.isSuccess
            if (!flipped) {
                android.util.Log.i(TAG, "putAccessibilitySetting skipped (no WRITE_SECURE_SETTINGS?)")
                return false
            }
            return runCatching {
                Settings.Secure.putString(
                    context.contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    newList,
                )
                android.util.Log.i(TAG, "wrote accessibility services -> $newList")
            }.onFailure {
                android.util.Log.i(TAG, "putAccessibilitySetting failed: ${it.message}")
            }.isSuccess
        }

        /** Performs a global action if a live instance is bound. Returns whether
         *  the action was dispatched. Returns false if the service isn't running. */
        fun performGlobal(action: Int): Boolean {
            val svc = instance ?: return false
            return svc.performGlobalAction(action)
        }

        /** Add an overlay window using the live instance's context. The context MUST
         *  be a service context — application contexts won't bind to WindowManager.
         *  On BadTokenException, triggers a rate-limited [forceRebind]. Side-effect:
         *  caches the most recent failure in [lastAddViewFailure]. Returns false if
         *  no live instance or the attach failed. */
        fun addOverlayView(view: android.view.View, params: android.view.WindowManager.LayoutParams): Boolean {
            val svc = instance ?: return false
            return try {
                val wm = svc.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
                wm.addView(view, params)
                lastAddViewFailure = null
                true
            } catch (e: Throwable) {
                lastAddViewFailure = e
                android.util.Log.e(TAG, "addOverlayView failed: ${e.javaClass.simpleName}: ${e.message}", e)
                if (e is android.view.WindowManager.BadTokenException) {
                    forceRebind(svc)
                }
                false
            }
        }

        /** Remove an overlay view, swallowing exceptions if the live instance is gone. */
        fun removeOverlayView(view: android.view.View) {
            val svc = instance ?: return
            runCatching {
                (svc.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager).removeView(view)
            }
        }

        /**
         * Whether an overlay can be attached right now.
         * Just a thin alias for "is the live instance bound" — kept as a name so
         * call sites read naturally.
         */
        fun isOverlayCapable(): Boolean = instance != null

        /** Maps an op-id to the matching global-action constant, or null if
         *  the op id should be dispatched some other way. */
        fun globalActionFor(opId: String): Int? = when (opId) {
            "SYSTEM_BACK" -> AccessibilityService.GLOBAL_ACTION_BACK
            "NOTIFICATIONS" -> AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS
            "QUICK_SETTINGS" -> AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS
            "RECENTS" -> AccessibilityService.GLOBAL_ACTION_RECENTS
            "POWER_MENU" -> AccessibilityService.GLOBAL_ACTION_POWER_DIALOG
            "SCREENSHOT" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT
                } else null
            }
            else -> null
        }
    }
}
