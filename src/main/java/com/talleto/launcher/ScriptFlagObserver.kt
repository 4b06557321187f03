/*
 * ContentObserver that calls consumeScriptGestureNavFlag on every change delivered through the
 * given handler, using the same scope, context and settings state that LauncherLifecycleObserver
 * uses on resume.
 */
package com.talleto.launcher

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.State
import com.talleto.launcher.data.LauncherSettings
import kotlinx.coroutines.CoroutineScope

/** 内容变化时立即消费脚本手势导航标记。 */
internal class ScriptFlagObserver(
    handler: Handler,
    private val scope: CoroutineScope,
    private val context: Context,
    private val currentSettings: State<LauncherSettings>,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        consumeScriptGestureNavFlag(scope, context, currentSettings)
    }
}
