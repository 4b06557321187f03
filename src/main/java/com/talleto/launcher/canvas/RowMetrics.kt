/*
 * Converts fixed dp row sizes to whole pixels once, each rounded to the nearest pixel.
 */
package com.talleto.launcher.canvas

import android.util.DisplayMetrics
import kotlin.math.roundToInt

/** 一次性把列表行的尺寸换算成像素。 */
internal class RowMetrics(dm: DisplayMetrics) {
    private val d = dm.density
    val contactRowPx = (54f * d).roundToInt()
    /**
     * 16sp text plus 22dp; density 2 and scaledDensity 2.4 give (19.2 + 22) * 2 = 82.4, so 82 px.
     */
    val headerRowPx = ((dm.scaledDensity / d * 16f + 18f + 4f) * d).roundToInt()
    val actionRowPx = (52f * d).roundToInt()
    val rowPadStart = (12f * d).roundToInt()      // 行左内距
    val rowPadTop = (2f * d).roundToInt()
    val rowPadEnd = (46f * d).roundToInt()
    val rowPadBottom = (10f * d).roundToInt()
}
