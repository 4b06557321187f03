/*
 * Teardown returned to a Compose DisposableEffect. When the effect leaves, it clears
 * NotificationHub's desktop foreground flag, unregisters the script-flag ContentObserver and
 * removes the lifecycle observer from its owner.
 */
package com.talleto.launcher

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.talleto.launcher.notify.NotificationHub

/** 收桌面可见状态，反注册 ContentObserver、lifecycle observer。 */
internal class ScriptFlagDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val context: Context,
    private val scriptFlagObserver: ScriptFlagObserver,
) : DisposableEffectResult {
    override fun dispose() {
        NotificationHub.desktopForeground = false
        // Any exception from unregistering is swallowed so that removeObserver below still runs.
        runCatching {
            context.contentResolver.unregisterContentObserver(scriptFlagObserver)
        }
        owner.lifecycle.removeObserver(observer)
    }
}
