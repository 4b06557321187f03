/*
 * Snapshot of Wi-Fi signal, connection and radio state; ssid defaults to null.
 */
package com.talleto.launcher.widget

internal data class WifiStatus(
    val level: Int,
    val percent: Int,
    val connected: Boolean,
    val enabled: Boolean,
    val ssid: String? = null,
)
