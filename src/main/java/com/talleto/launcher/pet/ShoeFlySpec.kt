package com.talleto.launcher.pet

import androidx.compose.ui.geometry.Offset

/** 待发射的扔鞋：位置与旋转角。 */
data class ShoeFlySpec(val pos: Offset, val rotation: Float)
