/*
 * Joins a map entry as key=value, so "clock" with 42 gives "clock=42".
 */
package com.talleto.launcher.data

internal fun formatTaskbarClosedEntry(entry: Map.Entry<String, Long>): CharSequence =
    entry.key + "=" + entry.value
