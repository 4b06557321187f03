/*
 * Sets whether align guides show by forwarding enabled to LauncherRepository.setShowAlignGuides.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

internal suspend fun setShowAlignGuides(context: Context, enabled: Boolean) {
    LauncherRepository.setShowAlignGuides(context, enabled)
}
