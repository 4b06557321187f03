/*
 * Fades a sheet out while a slider in the shared dim state is being dragged, and fades it back in
 * on release. The alpha change is animated over 180 ms.
 */
package com.talleto.launcher.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer

/**
 * 全屏 sheet / 弹层的统一"拖滑块暗化"修饰符。当有 slider 正在被拖动时，
 * 父 sheet 整体透明度过渡到 0；松手后恢复到 1.0。
 */
private val SheetDimTween = tween<Float>(durationMillis = 180)

fun Modifier.sheetDimFade(): Modifier = composed {
    val dim = LocalSheetSliderDim.current
    // Any non-null key counts as dragging, so the alpha target drops to 0 and the sheet fully
    // hides.
    val targetAlpha = if (dim.activeSlider != null) 0f else 1f
    val alpha by animateFloatAsState(
        targetValue = targetAlpha,
        animationSpec = SheetDimTween,
        label = "sheetDimFade",
    )
    this.graphicsLayer { this.alpha = alpha }
}
