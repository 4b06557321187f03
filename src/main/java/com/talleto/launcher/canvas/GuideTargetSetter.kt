/*
 * Records the Rect for a guide step number in a shared observable map.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

internal class GuideTargetSetter(
    private val guideTargets: SnapshotStateMap<Int, Rect>
) : (Int, Rect) -> Unit {
    override fun invoke(step: Int, rect: Rect) {
        // A repeated step replaces its earlier Rect, and snapshot readers see the new value.
        guideTargets[step] = rect
    }
}
