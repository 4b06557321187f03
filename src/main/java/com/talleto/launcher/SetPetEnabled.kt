/*
 * Forwards the pet on/off flag unchanged to the launcher repository.
 */
package com.talleto.launcher

import android.content.Context

import com.talleto.launcher.data.LauncherRepository

suspend fun setPetEnabled(context: Context, enabled: Boolean) {
    LauncherRepository.setPetEnabled(context, enabled)
}
