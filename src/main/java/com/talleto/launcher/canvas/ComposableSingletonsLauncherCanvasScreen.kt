/*
 * Holds seven prebuilt text composables for the launcher canvas screen's dialogs: six button
 * labels and one heading. All but the heading take a RowScope receiver.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/** Shared composable content used by the launcher canvas screen dialogs. */
object `ComposableSingletons$LauncherCanvasScreenKt` {
  /**
   * Label meaning roughly "one-tap setup".
   */
  internal val lambda_1: @Composable RowScope.() -> Unit = {
    Text(
      text = "一键配置",
    )
  }

  internal val lambda_2: @Composable RowScope.() -> Unit = {
    Text(
      text = "取消",
    )
  }

  /**
   * It has the same text as the next label but adds a fixed ARGB color and semibold weight, so
   * swapping the two changes how the button looks.
   */
  internal val lambda_3: @Composable RowScope.() -> Unit = {
    Text(
      text = "确定",
      color = Color(0xFFFFC24B),
      fontWeight = FontWeight.SemiBold,
    )
  }

  internal val lambda_4: @Composable RowScope.() -> Unit = {
    Text(
      text = "确定",
    )
  }

  /**
   * Unlike the others, it has no RowScope receiver, so it fits a plain slot such as a dialog
   * title. The text asks both sides to choose what to call each other.
   */
  internal val lambda_5: @Composable () -> Unit = {
    Text(
      text = "先给彼此起个称呼吧",
      fontWeight = FontWeight.SemiBold,
    )
  }

  /**
   * This and the next label form a pair meaning "go enable" and "not now".
   */
  internal val lambda_6: @Composable RowScope.() -> Unit = {
    Text(
      text = "去开启",
    )
  }

  internal val lambda_7: @Composable RowScope.() -> Unit = {
    Text(
      text = "暂不",
    )
  }
}
