/*
 * Finishes a resize: it takes the dragged size, or the current size when none was recorded, floors
 * each side at 24 px, shifts base by resizeBaseOff, clamps the position so 24 px stay on screen,
 * reports normalized x and y with the new pixel size, then clears the resize state.
 */
package com.talleto.launcher.dock

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** 缩放结束：夹取位置，上报归一化坐标与新尺寸 */
private class DockBarResizeEnd(
    private val curW: Float,
    private val curH: Float,
    private val base: Offset,
    private val screenW: Float,
    private val screenH: Float,
    private val onBarResize: (Float, Float, Float, Float) -> Unit,
    private val resizeW: MutableState<Float?>,
    private val resizeH: MutableState<Float?>,
    private val resizeBaseOff: MutableState<Offset>
) : () -> Unit {

    override fun invoke() {
        val newW = (resizeW.value ?: curW).coerceAtLeast(24f)
        val newH = (resizeH.value ?: curH).coerceAtLeast(24f)
        val pos = base + resizeBaseOff.value
        // 至少保留 24 像素在屏幕内
        val minX = -(newW - 24f)
        val maxX = screenW - 24f
        val minY = -(newH - 24f)
        val maxY = screenH - 24f
        val cx = pos.x.coerceIn(minX, maxX)
        val cy = pos.y.coerceIn(minY, maxY)
        onBarResize(cx / screenW, cy / screenH, newW, newH)
        // Nulling makes later reads fall back to curW and curH until the next resize starts.
        resizeW.value = null
        resizeH.value = null
        resizeBaseOff.value = Offset.Zero
    }
}
