/*
 * Holds two corner offsets as given; neither must precede the other.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset

data class MarqueeRect(val start: Offset, val end: Offset)
