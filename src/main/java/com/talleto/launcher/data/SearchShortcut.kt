/*
 * Pairs a display title with the URL it opens.
 */
package com.talleto.launcher.data

data class SearchShortcut(
    val title: String,
    val url: String
)
