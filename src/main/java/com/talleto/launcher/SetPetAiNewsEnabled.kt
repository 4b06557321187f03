/*
 * Passes the news flag unchanged to LauncherRepository; the block body makes this return Unit.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

internal suspend fun setPetAiNewsEnabled(context: Context, value: Boolean) {
  LauncherRepository.setPetAiNewsEnabled(context, value)
}
