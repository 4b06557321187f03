/*
 * Runs the permission hint's main action. It hides the hint, then requests a runtime permission or
 * opens a system settings screen.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState

/** 清掉提示并去授权：有运行时权限就发起权限请求，否则有设置页动作就跳系统设置，打不开时提示。 */
internal class MiscSheetsPermissionAction(
    private val hint: ComponentPermissionHint,
    private val boxScope: BoxScope,
    private val permissionHint: MutableState<ComponentPermissionHint?>,
    private val permissionHintLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // The hint is cleared first, so it closes on every path, including failed launches and the
        // case where neither field is set.
        permissionHint.value = null
        when {
            // When both fields are set, the runtime permission wins. A launch failure here is
            // swallowed with no message.
            hint.runtimePermission != null ->
                runCatching { permissionHintLauncher.launch(hint.runtimePermission!!) }
            hint.openSettings != null -> {
                val opened = runCatching {
                    // Android requires NEW_TASK when an activity is started from a non-Activity
                    // context.
                    context.startActivity(Intent(hint.openSettings).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }.isSuccess
                if (!opened) {
                    Toast.makeText(context, "无法打开授权设置", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
