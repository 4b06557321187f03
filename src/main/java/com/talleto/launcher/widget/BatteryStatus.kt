/*
 * Holds a battery percentage and whether the device is charging.
 */
package com.talleto.launcher.widget

internal data class BatteryStatus(val pct: Int, val charging: Boolean)
