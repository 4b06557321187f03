/*
 * Computes the layer transform that keeps a pet-carried widget aligned with the canvas viewport,
 * reading the viewport state each time the block is invoked. It sets translation and scale so that
 * canvas coordinates land where the canvas itself draws them.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

/**
 * 桌宠托着的挂件：与当前视口一致地叠加显示，随画布平移/缩放。
 *
 * 画布内容通过 `graphicsLayer` 的平移 + 缩放整体移动，变换原点在左上角。
 * - 平移把视口中心 (cx,cy) 映射到 [screenCenter]：tx = sx − cx·s，ty = sy − cy·s。
 */
internal class PetCarriedWidgetGraphicsBlock(
    private val viewport: State<ViewportState>,
    private val screenCenter: Offset,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        val v = viewport.value
        graphicsLayer.apply {
            // Example: screenCenter (540, 960), viewport centre (100, 200), scale 2 gives
            // translation (340, 560), so canvas point (100, 200) scales to (200, 400) and lands on
            // (540, 960).
            translationX = screenCenter.x - v.centerX * v.scale
            translationY = screenCenter.y - v.centerY * v.scale
            scaleX = v.scale
            scaleY = v.scale
            transformOrigin = TransformOrigin(0f, 0f)
        }
    }
}
