/*
 * Layout callback that passes its node's bounds to onGuideTarget under the fixed key 2.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

internal class SettingsGuideTargetReporter(
    private val onGuideTarget: (Int, Rect) -> Unit,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // boundsInRoot measures the rectangle in root-layout coordinates, clipped by ancestor
        // bounds.
        onGuideTarget(2, coordinates.boundsInRoot())
    }
}
