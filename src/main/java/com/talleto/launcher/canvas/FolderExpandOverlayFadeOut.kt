/*
 * Fades the layer out early. Alpha is 1 at progress 0, 0.49 at progress 0.3, and reaches 0 once
 * progress is about 0.59.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.graphics.GraphicsLayerScope

private class FolderExpandOverlayFadeOut(
    private val progress: () -> Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.alpha = (1f - progress() * 1.7f).coerceIn(0f, 1f)
    }
}
