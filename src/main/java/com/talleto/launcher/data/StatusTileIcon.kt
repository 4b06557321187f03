/*
 * Names the three icon styles accepted by StatusTile.validIcon.
 */
package com.talleto.launcher.data

object StatusTileIcon {
    const val SWITCH = "SWITCH"
    const val LED = "LED"
    const val WIFI_FAN = "WIFI_FAN"
}
