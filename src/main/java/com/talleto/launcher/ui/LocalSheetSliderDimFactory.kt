/*
 * Shares the slider-drag dim state with composables under its provider.
 */
package com.talleto.launcher.ui

import androidx.compose.runtime.compositionLocalOf

val LocalSheetSliderDim = compositionLocalOf { SheetSliderDimState() }
