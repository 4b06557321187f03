/*
 * Holds a skin's background, accent and text colors as ARGB Long values, defaulting to opaque
 * black background and white text.
 */
package com.talleto.launcher.data

data class SkinPalette(
    val bg: Long = 0xFF000000L,
    val accent: Long = 0xFFE95420L,
    val text: Long = 0xFFFFFFFFL
)
