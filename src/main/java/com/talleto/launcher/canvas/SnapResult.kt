package com.talleto.launcher.canvas

/** 吸附结果。[x]/[y] 为修正后的位置，[guides] 为本次命中的参考线。 */
data class SnapResult(
    val x: Float,
    val y: Float,
    val guides: List<AlignGuide>,
)
