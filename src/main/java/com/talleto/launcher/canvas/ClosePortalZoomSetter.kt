/*
 * Builds a frame callback for a given viewport state that writes only its scale.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/**
 * Matches animate's value-and-velocity callback shape and ignores the velocity.
 */
private val closePortalZoomSetter: (MutableState<ViewportState>) -> (Float, Float) -> Unit = { viewport ->
    { zoom, _ -> viewport.value = viewport.value.copy(scale = zoom) }
}
