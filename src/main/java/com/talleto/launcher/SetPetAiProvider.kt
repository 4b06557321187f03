/*
 * Hands the chosen pet AI provider id to the launcher repository.
 */
package com.talleto.launcher

import android.content.Context

import com.talleto.launcher.data.LauncherRepository

suspend fun setPetAiProvider(context: Context, providerId: String) {
    LauncherRepository.setPetAiProvider(context, providerId)
}
