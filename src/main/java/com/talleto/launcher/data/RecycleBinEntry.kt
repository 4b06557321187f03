/*
 * Pairs a widget with the Long time at which it was deleted.
 */
package com.talleto.launcher.data

data class RecycleBinEntry(
    val widget: WidgetData,
    val deletedAt: Long
)
