/*
 * Passes the heads-up suppression toggle directly to the launcher repository.
 */
package com.talleto.launcher

import android.content.Context

import com.talleto.launcher.data.LauncherRepository

suspend fun setSuppressHeadsUp(context: Context, enabled: Boolean) {
    LauncherRepository.setSuppressHeadsUp(context, enabled)
}
