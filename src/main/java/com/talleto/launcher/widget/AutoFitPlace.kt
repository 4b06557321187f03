package com.talleto.launcher.widget

import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

/**
 * Places the content centered in the scaled area at the target position,
 * shifted by the offsets, and scales its layer by fx/fy.
 */
internal fun AutoFitPlace(
    placeable: Placeable,
    target: IntOffset,
    scaledW: Int,
    offsetX: Float,
    scaledH: Int,
    offsetY: Float,
    fx: Float,
    fy: Float,
): Placeable.PlacementScope.() -> Unit = {
    placeable.placeRelativeWithLayer(
        x = target.x + (scaledW - placeable.width) / 2 + offsetX.roundToInt(),
        y = target.y + (scaledH - placeable.height) / 2 + offsetY.roundToInt(),
        layerBlock = AutoFitScaleLayer(fx, fy),
    )
}
