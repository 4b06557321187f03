/*
 * Passes the pet activity value unchanged to the launcher repository.
 */
package com.talleto.launcher

import android.content.Context

import com.talleto.launcher.data.LauncherRepository

suspend fun setPetActivity(context: Context, activity: Int) {
    LauncherRepository.setPetActivity(context, activity)
}
