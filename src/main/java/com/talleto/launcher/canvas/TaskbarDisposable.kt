/*
 * A disposal result that stops RunningAppsProvider when disposed, but only if it was built with a
 * taskbar widget present.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.DisposableEffectResult
import com.talleto.launcher.widget.RunningAppsProvider

class TaskbarDisposable(private val hasTaskbarWidget: Boolean) : DisposableEffectResult {
      override fun dispose() {
          if (hasTaskbarWidget) RunningAppsProvider.stop()
      }
  }
