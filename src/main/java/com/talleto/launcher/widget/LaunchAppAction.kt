/*
 * Click handler that opens an app by package name through its launch intent.
 */
package com.talleto.launcher.widget

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.RowScope

/**
 * 启动应用：取包的启动 Intent 并以新任务启动，失败时忽略。
 */
internal class LaunchAppAction(
    val scope: RowScope,
    val context: Context,
    val app: RunningApp,
) : () -> Unit {
    override fun invoke() {
        runCatching {
            // A package without a launch intent does nothing, and any launch exception is
            // swallowed by runCatching.
            context.packageManager.getLaunchIntentForPackage(app.packageName)?.let {
                // NEW_TASK lets the launch work from a non-Activity context.
                context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
    }
}
