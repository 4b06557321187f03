/*
 * Suspending wrapper that passes its context to AppUpdateHub.check, with true as the second
 * argument.
 */
package com.talleto.launcher.canvas

import android.content.Context

import com.talleto.launcher.update.AppUpdateHub

/** 点击「检查更新」：交给 [AppUpdateHub] 检查新版本 */
internal class CheckUpdateTask(private val ctx: Context) {
    suspend operator fun invoke() {
        AppUpdateHub.check(ctx, true)
    }
}
