package com.talleto.launcher.widget

import androidx.compose.ui.layout.Placeable

/** Places nothing. */
internal val AutoFitEmptyPlacementFirst: Placeable.PlacementScope.() -> Unit = {}
