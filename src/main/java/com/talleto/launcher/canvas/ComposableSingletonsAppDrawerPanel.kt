/*
 * Holds one prebuilt composable, a white Close icon labelled "关闭" (close) for accessibility, as an
 * object field so the app drawer panel reuses a single instance.
 */
package com.talleto.launcher.canvas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Shared composable content used by the app drawer panel. */
object `ComposableSingletons$AppDrawerPanelKt` {
  /**
   * It has no receiver, so it fits any plain composable slot such as an icon button's content.
   */
  internal val lambda_1: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Close,
      contentDescription = "关闭",
      tint = Color.White,
    )
  }
}
