/*
 * Passes the gesture-navigation flag to LauncherRepository; the block body makes this always
 * return Unit.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

internal suspend fun setGestureNavGlobalEnabled(context: Context, value: Boolean) {
  LauncherRepository.setGestureNavGlobalEnabled(context, value)
}
