/*
 * Serves as a function of GraphicsLayerScope that turns on a blur of menuBlurPx on both axes when
 * any of the three overlay states is set, and removes it otherwise.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.GraphicsLayerScope
import com.talleto.launcher.data.WidgetData

/** Blurs the content while a shortcut menu, dock shortcut or search overlay is open. */
private class ContentBlurLayerBlock(private val menuBlurPx: Float, private val shortcutMenuId: MutableState<String?>, private val dockShortcutTarget: MutableState<WidgetData?>, private val searchOverlayId: MutableState<String?>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layerScope: GraphicsLayerScope) {
        val anyMenuOpen = shortcutMenuId.value != null ||
            dockShortcutTarget.value != null ||
            searchOverlayId.value != null
        // A null render effect means the layer draws with no blur, not a zero-radius one.
        layerScope.renderEffect =
            if (anyMenuOpen) BlurEffect(menuBlurPx, menuBlurPx) else null
    }
}
