/*
 * On any broadcast, without looking at its intent, rereads from the notification manager whether
 * Do Not Disturb is on and stores it in Compose state.
 */
package com.talleto.launcher.widget

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

internal class DndReceiver(
    private val nm: NotificationManager,
    private val on: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        on.value = nm.readDndOn()
    }
}
