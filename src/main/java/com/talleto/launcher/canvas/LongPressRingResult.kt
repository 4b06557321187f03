/*
 * Completed means held through the timeout; Lifted means released; Cancelled covers everything
 * else.
 */
package com.talleto.launcher.canvas

enum class LongPressRingResult {
    Completed,
    Lifted,
    Cancelled,
}
