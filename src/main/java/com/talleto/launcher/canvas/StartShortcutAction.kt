/*
 * Launches one app shortcut through AppShortcutProvider when invoked. If the launch reports
 * failure, it shows a short toast. It calls onClose whether or not the launch succeeded.
 */
package com.talleto.launcher.canvas

import android.content.Context
import android.content.pm.ShortcutInfo
import android.widget.Toast
import com.talleto.launcher.data.AppShortcutProvider

internal class StartShortcutAction(
    private val context: Context,
    private val pkg: String?,
    private val sc: ShortcutInfo,
    private val onClose: () -> Unit
) : () -> Unit {
    override fun invoke() {
        val launched = AppShortcutProvider.start(context, pkg!!, sc.id)
        if (!launched) {
            Toast.makeText(context, "无法打开快捷方式，请确认无疆桌面已设为默认桌面", Toast.LENGTH_SHORT).show()
        }
        onClose()
    }
}
