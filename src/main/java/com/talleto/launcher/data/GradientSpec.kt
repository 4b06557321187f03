package com.talleto.launcher.data

/** 渐变定义：类型 kind、起止色、角度。 */
data class GradientSpec(
    val kind: String,
    val startColor: Long,
    val endColor: Long,
    val angle: Float = 135f,
)
