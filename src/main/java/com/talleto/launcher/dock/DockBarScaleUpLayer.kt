/*
 * Sets the same x and y scale on a graphics layer, so content grows without distortion; for
 * example, 100 dp draws as 105 dp.
 */
package com.talleto.launcher.dock

import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * 将底栏整体放大到 1.05 倍。
 */
private object DockBarScaleUpLayer : (GraphicsLayerScope) -> Unit {
    override fun invoke(receiver: GraphicsLayerScope) {
        with(receiver) {
            scaleX = 1.05f
            scaleY = 1.05f
        }
    }
}
