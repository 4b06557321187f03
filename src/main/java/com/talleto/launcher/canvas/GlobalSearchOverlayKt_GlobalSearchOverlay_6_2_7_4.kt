package com.talleto.launcher.canvas

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

// 随弹出进度淡入，并从下方 24dp 处上移到位
internal fun popInLayer(pop: Animatable<Float, AnimationVector1D>): GraphicsLayerScope.() -> Unit = {
    alpha = pop.value
    translationY = 24.dp.toPx() * (1f - pop.value)
}
