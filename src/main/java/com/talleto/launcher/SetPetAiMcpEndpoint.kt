/*
 * Passes the endpoint string unchanged to LauncherRepository; the block body makes this return
 * Unit.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

internal suspend fun setPetAiMcpEndpoint(context: Context, value: String) {
  LauncherRepository.setPetAiMcpEndpoint(context, value)
}
