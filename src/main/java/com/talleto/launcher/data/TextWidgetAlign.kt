/*
 * Text widget alignment names; displayName treats null or unknown values as left-aligned, so LEFT
 * is the fallback.
 */
package com.talleto.launcher.data

// 文本组件的对齐方式：左 / 居中 / 右
object TextWidgetAlign {
    const val LEFT = "LEFT"
    const val CENTER = "CENTER"
    const val RIGHT = "RIGHT"
    val ALL = listOf(LEFT, CENTER, RIGHT)
    fun displayName(a: String?): String = when (a) {
        CENTER -> "居中"
        RIGHT -> "右对齐"
        else -> "左对齐"
    }
}
