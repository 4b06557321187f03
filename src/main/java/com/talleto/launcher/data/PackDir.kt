/*
 * String constants for the four layout directions, with a null-tolerant membership check.
 */
package com.talleto.launcher.data

/**
 * 皮肤包 layout 方向常量。
 */
object PackDir {
    const val LEFT = "LEFT"
    const val RIGHT = "RIGHT"
    const val UP = "UP"
    const val DOWN = "DOWN"

    /** 只接受四方向常量 */
    fun valid(v: String?): Boolean = v == LEFT || v == RIGHT || v == UP || v == DOWN
}
