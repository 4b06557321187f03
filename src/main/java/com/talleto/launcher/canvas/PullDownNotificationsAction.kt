/*
 * Expands the system notifications panel through ActionExecutor, but only when the current
 * launcher settings enable pull-down notifications; otherwise it does nothing.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.runtime.State
import com.talleto.launcher.action.ActionExecutor
import com.talleto.launcher.data.LauncherSettings

internal class PullDownNotificationsAction(
    private val context: Context,
    private val currentSettingsState: State<LauncherSettings>,
) : Function0<Unit> {

    override fun invoke() {
        if (currentSettingsState.value.pullDownNotifications) ActionExecutor.expandNotificationsPanel(
            context
        )
    }
}
