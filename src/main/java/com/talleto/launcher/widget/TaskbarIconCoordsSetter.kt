/*
 * Returns a callback that stores each layout coordinates it receives in iconCoords.
 */
package com.talleto.launcher.widget

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

internal fun taskbarIconCoordsSetter_023ba6(
    iconCoords: MutableState<LayoutCoordinates?>,
): (LayoutCoordinates) -> Unit =
    { iconCoords.value = it }
