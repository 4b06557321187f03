package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

/**
 * Records the measured height of the search content.
 */
private class GlobalSearchContentHeight(
    private val contentHeightPx: MutableState<Float>
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        // Width is dropped; each new measurement overwrites the previous height.
        contentHeightPx.value = size.height.toFloat()
    }
}
