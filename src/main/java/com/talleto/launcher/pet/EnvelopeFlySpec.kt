package com.talleto.launcher.pet

import androidx.compose.ui.geometry.Offset

/** 信封路径的单帧姿态。 */
data class EnvelopeFlySpec(val pos: Offset, val rotation: Float, val alpha: Float = 1f)
