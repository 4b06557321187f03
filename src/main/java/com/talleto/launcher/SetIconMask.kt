/*
 * Hands the mask string to LauncherRepository.setIconMask without checking or changing it.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

internal suspend fun setIconMask(context: Context, mask: String) {
    LauncherRepository.setIconMask(context, mask)
}
