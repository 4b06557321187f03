/*
 * Keeps the layer transparent until progress reaches 0.55, then fades it in linearly. For example,
 * progress 0.775 gives alpha 0.5.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.graphics.GraphicsLayerScope

private class FolderExpandOverlayFadeIn(
    private val progress: () -> Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.alpha = ((progress() - 0.55f) / 0.45f).coerceIn(0f, 1f)
    }
}
