/*
 * Deferred suspend action that stores the captured show-grid flag through
 * LauncherRepository.setShowGrid when invoked.
 */
package com.talleto.launcher

import android.content.Context
import com.talleto.launcher.data.LauncherRepository

internal class ShowGridUpdate(
    private val context: Context,
    private val value: Boolean,
) {
    suspend operator fun invoke() {
        LauncherRepository.setShowGrid(context, value)
    }
}
