package com.talleto.launcher

import android.content.Context

import com.talleto.launcher.data.LauncherRepository

/**
 * Only enabling clears the Xiaozhi flag. Disabling leaves that flag as it was.
 */
suspend fun setPetAiEnabled(context: Context, enabled: Boolean) {
    LauncherRepository.setPetAiEnabled(context, enabled)
    // Turning the pet AI on switches the Xiaozhi mode off
    if (enabled) LauncherRepository.setPetAiXiaozhi(context, false)
}
