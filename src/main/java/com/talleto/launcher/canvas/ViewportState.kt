package com.talleto.launcher.canvas

// ============================================================================
// 画布视口
// ============================================================================

data class ViewportState(
    val centerX: Float = 0f,
    val centerY: Float = 0f,
    val scale: Float = 1f,
)
