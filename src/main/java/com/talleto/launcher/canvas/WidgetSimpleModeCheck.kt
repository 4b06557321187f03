/*
 * Returns true while the viewport scale is below 0.4, read fresh on each call.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.State

class WidgetSimpleModeCheck(
    private val viewport: State<ViewportState>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return viewport.value.scale < 0.4f
    }
}
