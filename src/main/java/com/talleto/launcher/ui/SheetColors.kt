package com.talleto.launcher.ui

import androidx.compose.ui.graphics.Color

/**
 * Colour set for the content of the launcher's bottom sheets — sheet bg,
 * primary / secondary text, card surface, chips, accent, etc.
 */
data class SheetColors(
    val pageBg:              Color,
    val textPrimary:         Color,
    val textSecondary:       Color,
    val textHint:            Color,
    val cardBg:              Color,
    val divider:             Color,
    val chipBg:              Color,
    val chipSelectedBg:      Color,
    val chipText:            Color,
    val chipSelectedText:    Color,
    val accent:              Color,
    val arrowTint:           Color,
    val dragHandle:          Color,
)
