/*
 * Saves the owner title string through the repository without changing it first.
 */
package com.talleto.launcher

import android.content.Context

import com.talleto.launcher.data.LauncherRepository

internal suspend fun savePetAiOwnerTitle(context: Context, value: String) {
    LauncherRepository.setPetAiOwnerTitle(context, value)
}
