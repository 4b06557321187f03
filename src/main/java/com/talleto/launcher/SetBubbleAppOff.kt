/*
 * Forwards a per-package bubble on/off flag unchanged to the launcher repository.
 */
package com.talleto.launcher

import android.content.Context

import com.talleto.launcher.data.LauncherRepository

suspend fun setBubbleAppOff(context: Context, packageName: String, off: Boolean) {
    LauncherRepository.setBubbleAppOff(context, packageName, off)
}
