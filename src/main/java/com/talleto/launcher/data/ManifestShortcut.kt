/*
 * Holds a shortcut's id, label, optional icon and launch intent, which start sends in a new task.
 */
package com.talleto.launcher.data

import android.content.Context
import android.content.Intent
import androidx.compose.ui.graphics.ImageBitmap

/**
 * 应用自声明快捷方式的轻量数据。
 * start 时以新任务启动携带的 intent。
 */
class ManifestShortcut(
    val id: String,
    val label: String,
    val icon: ImageBitmap?,
    private val intent: Intent
) {
    /**
     * A copy of the intent gets the flag; launch failures return false.
     */
    fun start(context: Context): Boolean = runCatching {
        context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    }.getOrDefault(false)
}
