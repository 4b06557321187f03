/*
 * Saves the owner introduction text through the repository without changing it first.
 */
package com.talleto.launcher

import android.content.Context

import com.talleto.launcher.data.LauncherRepository

internal suspend fun savePetAiOwnerIntro(context: Context, value: String) {
    LauncherRepository.setPetAiOwnerIntro(context, value)
}
