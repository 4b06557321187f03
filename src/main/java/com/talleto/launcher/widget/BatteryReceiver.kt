/*
 * Receives battery broadcasts and stores the BatteryStatus parsed by readBatteryStatus in a
 * Compose state.
 */
package com.talleto.launcher.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState

/** 电量广播回调：收到 Intent 时解析电量状态并写入 status。 */
internal class BatteryReceiver(
    val status: MutableState<BatteryStatus>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent is ignored, and the previous status stays.
        intent?.let { status.value = readBatteryStatus(it) }
    }
}
