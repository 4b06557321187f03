package com.talleto.launcher.widget

/** 屏幕亮度：亮度值 + 是否跟随自动。 */
internal data class BrightnessStatus(
    val value: Int,
    val auto: Boolean
)
