package com.talleto.launcher.pet

import androidx.compose.ui.geometry.Offset

/** 熊飞行路径的单帧姿态。 */
data class BearFlySpec(val pos: Offset, val rotation: Float)
