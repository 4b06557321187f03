/*
 * Holds two prebuilt composables for the contacts panel, a white close icon and a white text
 * label. Each is an object field, created once and reused.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Shared composable content used by the contacts panel. */
object `ComposableSingletons$ContactsPanelKt` {
  /**
   * Same setup as the app drawer panel's close icon, but a separate value, so changing one leaves
   * the other unchanged.
   */
  internal val lambda_1: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Filled.Close,
      contentDescription = "关闭",
      tint = Color.White,
    )
  }

  /**
   * The RowScope receiver fits Row-scoped slots such as button content. The label reads roughly
   * "go authorize".
   */
  internal val lambda_2: @Composable RowScope.() -> Unit = {
    Text(
      text = "去授权",
      color = Color.White,
    )
  }
}
