/*
 * Provides sheet colors to composition, falling back to the dark palette.
 */
package com.talleto.launcher.ui

import androidx.compose.runtime.compositionLocalOf

val LocalSheetColors = compositionLocalOf<SheetColors> { darkSheetColors }
