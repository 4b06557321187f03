/*
 * Lists the selectable font ids and maps each one to a display label. Any other value, null
 * included, is shown with the default label.
 */
package com.talleto.launcher.data

/**
 * 积木可选字族;未知或 null 时显示为"默认"。
 */
object WidgetFont {
    const val GAODUAN = "GAODUAN"
    const val UNBOUNDED = "UNBOUNDED"
    const val GENKAI = "GENKAI"

    val ALL = listOf(GAODUAN, UNBOUNDED, GENKAI)

    fun displayName(font: String?): String = when (font) {
        GENKAI -> "源楷明朝"
        GAODUAN -> "高端黑"
        UNBOUNDED -> "Unbounded"
        else -> "默认"
    }
}
