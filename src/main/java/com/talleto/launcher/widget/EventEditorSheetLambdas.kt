/*
 * Stores a composable that draws the Close icon, with "关闭" (close) as its content description,
 * tinted white at 80% opacity.
 */
package com.talleto.launcher.widget

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val eventEditorSheetLambda1 = @Composable {
    Icon(
        Icons.Filled.Close, "关闭",
        tint = Color.White.copy(alpha = 0.8f)
    )
}
