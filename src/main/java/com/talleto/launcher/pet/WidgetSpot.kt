package com.talleto.launcher.pet

import androidx.compose.ui.geometry.Offset

/** widget 动作的落脚点（世界坐标）与朝向（+1 / -1）。 */
data class WidgetSpot(val world: Offset, val dir: Float)
