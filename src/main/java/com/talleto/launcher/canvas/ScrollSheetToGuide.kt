package com.talleto.launcher.canvas

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * On guide step 3, scrolls the sheet down, waits up to one second for the guided row to be
 * measured, then scrolls so that row sits about 190dp below the top of the sheet.
 */
suspend fun scrollSheetToGuide(
    guideStep: Int, sheetScroll: ScrollState, density: Density,
    guideRowRect: MutableState<Rect?>, sheetBounds: MutableState<Rect?>
) {
    // Only guide step 3 scrolls the sheet; any other step returns at once.
    if (guideStep != 3) return
    delay(200)
    sheetScroll.animateScrollBy(with(density) { 360.dp.toPx() })
    var waited = 0
    // Polls every 50ms, at most 20 times.
    while (guideRowRect.value == null && waited < 1000) {
        delay(50)
        waited += 50
    }
    val rowRect = guideRowRect.value
    val bounds = sheetBounds.value
    if (rowRect != null && bounds != null) {
        val anchorY = bounds.top + with(density) { 190.dp.toPx() }
        val delta = rowRect.top - anchorY
        // Rows between 200px above and 40px below the anchor are left in place.
        if (delta > 40f || delta < -200f) {
            sheetScroll.animateScrollBy(delta)
        }
    }
}
