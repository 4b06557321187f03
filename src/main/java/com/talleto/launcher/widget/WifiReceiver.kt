/*
 * Refreshes a nullable Wi-Fi status state from WifiManager and ConnectivityManager each time a
 * registered broadcast arrives.
 */
package com.talleto.launcher.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import androidx.compose.runtime.MutableState

internal class WifiReceiver(
    private val wm: WifiManager,
    private val cm: ConnectivityManager,
    private val status: MutableState<WifiStatus?>,
) : BroadcastReceiver() {
    /**
     * Intent extras are ignored; the status is rebuilt from the managers on every broadcast.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        status.value = readWifiStatus(wm, cm)
    }
}
