/*
 * Immutable holder of two strings, both empty when no value is passed.
 */
package com.talleto.launcher.canvas

data class XiaozhiNamesUi(
    val petName: String = "",
    val ownerTitle: String = "",
)
