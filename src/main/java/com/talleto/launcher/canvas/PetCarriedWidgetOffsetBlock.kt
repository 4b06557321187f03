/*
 * Computes a carried widget's pixel offset by adding the nudge for its id to its stored canvas
 * position and rounding the sum to whole pixels.
 */
package com.talleto.launcher.canvas

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import com.talleto.launcher.data.WidgetData
import kotlin.math.roundToInt

/**
 * 桌宠托着的挂件：在挂件原始位置上叠加 [petNudge] 给出的偏移。
 */
internal class PetCarriedWidgetOffsetBlock(
    private val petNudge: (String) -> Offset,
    private val widget: WidgetData,
) : (Density) -> IntOffset {
    override fun invoke(density: Density): IntOffset {
        val off = petNudge(widget.id)
        // Rounding happens after the sum, so x = 10.4 with a nudge of 0.3 gives 11.
        return IntOffset(
            (widget.x + off.x).roundToInt(),
            (widget.y + off.y).roundToInt(),
        )
    }
}
