/*
 * Passes the stock-codes string unchanged to LauncherRepository; the block body makes this return
 * Unit.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

internal suspend fun setPetAiStockCodes(context: Context, value: String) {
  LauncherRepository.setPetAiStockCodes(context, value)
}
