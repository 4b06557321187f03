/*
 * Text fit mode names; displayName labels null or unknown values as fixed size.
 */
package com.talleto.launcher.data

object TextFit {
    const val UNIFORM = "UNIFORM"
    const val STRETCH = "STRETCH"

    fun displayName(fit: String?): String = when (fit) {
        UNIFORM -> "等比缩放"
        STRETCH -> "拉伸填充"
        else -> "固定大小"
    }
}
