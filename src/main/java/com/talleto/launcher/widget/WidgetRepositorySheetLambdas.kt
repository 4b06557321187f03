/*
 * Stores two composables: a Close icon described as "关闭" (close) and tinted white at 80% alpha,
 * and an empty ColumnScope block that emits nothing.
 */
package com.talleto.launcher.widget

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val widgetRepositorySheetLambda1 = @Composable {
    Icon(
        Icons.Filled.Close, "关闭",
        tint = Color.White.copy(alpha = 0.8f)
    )
}

internal val widgetRepositorySheetLambda2: @Composable ColumnScope.() -> Unit = { }
