/*
 * Immutable state whose defaults give false for both flags and an empty code.
 */
package com.talleto.launcher.canvas

data class XiaozhiBindUi(
    val checking: Boolean = false,
    val code: String = "",
    val bound: Boolean = false,
)
