/*
 * Passes pkg as given to LauncherRepository.setIconPack, with no validation here.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

internal suspend fun setIconPack(context: Context, pkg: String) {
    LauncherRepository.setIconPack(context, pkg)
}
