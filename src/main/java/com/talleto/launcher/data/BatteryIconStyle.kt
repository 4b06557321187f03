/*
 * Plain string constants naming the available battery icon drawing styles.
 */
package com.talleto.launcher.data

object BatteryIconStyle {
    const val BARS = "BARS"
    const val RING_SOLID = "RING_SOLID"
    const val RING_DASHED = "RING_DASHED"
}
