/*
 * Reacts to boot and own-package-replaced broadcasts by reading the first saved settings value,
 * starting the gesture navigation service if its global switch is on.
 */
package com.talleto.launcher.action

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.talleto.launcher.data.LauncherRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** 开机 / 升级后若总开关仍开启，启动手势导航服务。 */
class GestureNavBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (
            action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            return
        }
        val pending = goAsync()
        try {
            // Blocks the receiving thread until the settings flow emits once.
            runBlocking {
                val s = LauncherRepository.settingsFlow(context).first()
                if (s.gestureNavGlobalEnabled) {
                    GestureNavService.start(context)
                }
            }
        } catch (_: Exception) {
        } finally {
            // Runs even when loading or starting throws, so the goAsync result is always finished.
            pending.finish()
        }
    }
}
