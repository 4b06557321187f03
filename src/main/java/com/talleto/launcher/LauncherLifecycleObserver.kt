/*
 * Reacts to the host lifecycle and ignores all other events. On resume it marks the desktop as
 * foreground in NotificationHub and re-reads notification access, overlay permission and
 * default-home status into the given Compose states. It then consumes the script gesture-nav flag,
 * starts AppWidgetBridge listening and runs the gesture-nav self-heal. On pause it clears the
 * foreground flag and stops widget listening, so both are on only between a resume and the next
 * pause.
 */
package com.talleto.launcher

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.notify.NotificationHub
import com.talleto.launcher.widget.AppWidgetBridge
import kotlinx.coroutines.CoroutineScope

/** onResume / onPause 做的所有副作用。 */
internal class LauncherLifecycleObserver(
    private val context: Context,
    private val notificationAuthorized: MutableState<Boolean>,
    private val overlayAuthorized: MutableState<Boolean>,
    private val defaultHome: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val currentSettings: State<LauncherSettings>,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                NotificationHub.desktopForeground = true
                refreshNotificationAccess(context, notificationAuthorized)
                refreshOverlayState(context, overlayAuthorized)
                refreshDefaultHomeState(context, defaultHome)
                // The flag is consumed before self-heal runs, and both read the same
                // currentSettings state.
                consumeScriptGestureNavFlag(scope, context, currentSettings)
                AppWidgetBridge.startListening(context)
                selfHealGestureNav(context, currentSettings)
            }
            // Undoes only the foreground flag and widget listening; the refreshed Compose states
            // keep their last values.
            Lifecycle.Event.ON_PAUSE -> {
                NotificationHub.desktopForeground = false
                AppWidgetBridge.stopListening(context)
            }
            else -> Unit
        }
    }
}
