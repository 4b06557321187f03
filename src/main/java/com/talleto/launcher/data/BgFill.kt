/*
 * String keys for background fill modes. displayName maps each key to a Chinese label, and FIT and
 * any unknown key both map to 适应.
 */
package com.talleto.launcher.data

/** 背景图适配模式。 */
object BgFill {
    const val FIT = "FIT"
    const val CROP = "CROP"
    const val FILL = "FILL"
    const val TILE = "TILE"

    fun displayName(fill: String): String = when (fill) {
        FILL -> "拉伸"
        CROP -> "裁剪"
        TILE -> "平铺"
        else -> "适应"
    }
}
