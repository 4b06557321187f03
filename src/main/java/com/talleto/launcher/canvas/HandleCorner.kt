/*
 * Pairs each of the four handle corners with the Compose alignment that places content in that
 * corner.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.Alignment

/** 手柄所在的四个角及其对齐方式。 */
enum class HandleCorner(val alignment: Alignment) {
    TOP_LEFT(Alignment.TopStart),
    TOP_RIGHT(Alignment.TopEnd),
    BOTTOM_LEFT(Alignment.BottomStart),
    BOTTOM_RIGHT(Alignment.BottomEnd),
}
