package com.talleto.launcher.widget

/** 屏幕亮度：亮度值 + 是否跟随自动。 */
private data class BrightnessStatus(
    val value: Int,
    val auto: Boolean
)
