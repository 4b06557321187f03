package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

/** Stores the sheet's bounds in root coordinates whenever it is laid out. */
internal class SettingsSheetBoundsCallback(
    private val sheetBounds: MutableState<Rect?>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        // Overwritten on every layout pass, so it tracks the sheet's latest position and size.
        sheetBounds.value = coords.boundsInRoot()
    }
}
