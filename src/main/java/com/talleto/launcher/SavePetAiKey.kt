/*
 * Saves the given pet AI key string through the repository without changing it first.
 */
package com.talleto.launcher

import android.content.Context

import com.talleto.launcher.data.LauncherRepository

internal suspend fun savePetAiKey(context: Context, value: String) {
    LauncherRepository.setPetAiKey(context, value)
}
