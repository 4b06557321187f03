/*
 * Taskbar alignment values; valid rejects null and any other string, case-sensitively.
 */
package com.talleto.launcher.data

// 任务栏按钮的对齐方式（LEFT / CENTER / RIGHT）
object TaskbarAlign {
    const val LEFT = "LEFT"
    const val CENTER = "CENTER"
    const val RIGHT = "RIGHT"
    fun valid(v: String?) = v == LEFT || v == CENTER || v == RIGHT
}
