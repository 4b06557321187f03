/*
 * Passes the chosen pet skin id to the launcher repository.
 */
package com.talleto.launcher

import android.content.Context

import com.talleto.launcher.data.LauncherRepository

suspend fun setPetSkin(context: Context, skinId: String) {
    LauncherRepository.setPetSkin(context, skinId)
}
