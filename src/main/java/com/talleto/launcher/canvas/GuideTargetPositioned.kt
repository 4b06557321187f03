/*
 * Stores a laid-out element's bounds in root coordinates under key 1 of the shared guideTargets
 * map, and each call overwrites the previous Rect.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

/** 布局在根坐标中的边界 → guideTargets[1]。 */
internal class GuideTargetPositioned(private val guideTargets: SnapshotStateMap<Int, Rect>) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) { guideTargets[1] = coords.boundsInRoot() }
}
