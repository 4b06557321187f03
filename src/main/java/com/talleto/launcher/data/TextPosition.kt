/*
 * Text position names; ALL holds the four in declaration order.
 */
package com.talleto.launcher.data

object TextPosition {
    const val TOP = "TOP"
    const val BOTTOM = "BOTTOM"
    const val LEFT = "LEFT"
    const val RIGHT = "RIGHT"
    val ALL = listOf(TOP, BOTTOM, LEFT, RIGHT)
}
