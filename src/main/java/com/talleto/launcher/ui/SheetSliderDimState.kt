package com.talleto.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 当前正在被拖动的 slider 标识。值是任意 key；
 * null 表示没有 slider 正在拖。
 */
class SheetSliderDimState {
    /**
     * Snapshot state, so each write recomposes readers such as sheetDimFade.
     */
    var activeSlider: Any? by mutableStateOf(null)
}
