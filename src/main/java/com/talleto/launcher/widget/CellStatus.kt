/*
 * Immutable value pairing an Int level with a String net, compared by value.
 */
package com.talleto.launcher.widget

internal data class CellStatus(val level: Int, val net: String)
