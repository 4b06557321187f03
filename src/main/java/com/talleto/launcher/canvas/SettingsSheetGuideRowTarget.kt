/*
 * Layout callback that captures the guide row's bounds in root coordinates, storing them in shared
 * state and reporting them to onGuideTarget under index 3.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

class SettingsSheetGuideRowTarget(
    private val onGuideTarget: (Int, Rect) -> Unit,
    private val guideRowRect: MutableState<Rect>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        val rect = coordinates.boundsInRoot()
        // Empty bounds are skipped, so a zero-size layout pass leaves the last stored rect
        // unchanged.
        if (!rect.isEmpty) { guideRowRect.value = rect; onGuideTarget(3, rect) }
    }
}
