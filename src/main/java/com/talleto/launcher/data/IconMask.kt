/*
 * String constants naming the icon outline shapes: original, rounded and circle.
 */
package com.talleto.launcher.data

/** 图标轮廓形状。 */
object IconMask {
    /** 不裁切，原样画图标。 */
    const val ORIGINAL = "ORIGINAL"
    /** 圆角方块。 */
    const val ROUNDED = "ROUNDED"
    const val CIRCLE = "CIRCLE"
}
