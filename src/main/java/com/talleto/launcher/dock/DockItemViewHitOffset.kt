/*
 * Maps a position local to the dock item into root coordinates, reading the coordinates state on
 * each call so the latest layout is used.
 */
package com.talleto.launcher.dock

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * 将局部偏移转换为根坐标；尚无布局坐标时返回 [Offset.Zero]。
 */
internal class DockItemViewHitOffset(
    private val coords: MutableState<LayoutCoordinates?>,
) : (Offset) -> Offset {
    override fun invoke(offset: Offset): Offset =
        coords.value?.localToRoot(offset) ?: Offset.Zero
}
