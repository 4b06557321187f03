/*
 * Holds two Long values, total and avail, as one immutable value.
 */
package com.talleto.launcher.widget

internal data class MemStatus(val total: Long, val avail: Long)
