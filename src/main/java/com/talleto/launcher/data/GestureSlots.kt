/*
 * Names the two two-finger swipe slots as string keys; labelOf gives a display label and returns
 * unknown keys unchanged.
 */
package com.talleto.launcher.data

/**
 * 双指手势槽（双指上滑、双指下滑）。
 */
object GestureSlots {
    const val TWO_FINGER_SWIPE_UP = "two_up"
    const val TWO_FINGER_SWIPE_DOWN = "two_down"
    val ALL = listOf(TWO_FINGER_SWIPE_UP, TWO_FINGER_SWIPE_DOWN)

    fun labelOf(slot: String) = when (slot) {
        TWO_FINGER_SWIPE_UP -> "双指上滑"
        TWO_FINGER_SWIPE_DOWN -> "双指下滑"
        else -> slot
    }
}
