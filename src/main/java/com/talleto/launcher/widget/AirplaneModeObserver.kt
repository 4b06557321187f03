/*
 * Pushes airplane-mode setting changes into a Compose state: each notification, whatever
 * selfChange says, re-reads the setting via readAirplaneOn and overwrites on.
 */
package com.talleto.launcher.widget

import android.content.Context
import android.database.ContentObserver

import androidx.compose.runtime.MutableState

/** 飞行模式设置变化回调：重新读取并写入 on。 */
internal class AirplaneModeObserver(
    val context: Context,
    val on: MutableState<Boolean>,
) : ContentObserver(null) {
    override fun onChange(selfChange: Boolean) {
        on.value = readAirplaneOn(context.contentResolver)
    }
}
