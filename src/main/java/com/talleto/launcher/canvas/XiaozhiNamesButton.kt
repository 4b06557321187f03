/*
 * Confirm button for the names dialog. Clicking it runs XiaozhiConfirmNamesAction, which reads
 * editing.value at click time, so it always sends the latest typed text.
 */
package com.talleto.launcher.canvas

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class XiaozhiNamesButton(
    private val actions: LauncherActions,
    private val editing: androidx.compose.runtime.MutableState<XiaozhiNamesUi>,
    private val dirty: Int,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = androidx.compose.runtime.remember(actions, editing) {
                XiaozhiConfirmNamesAction(actions, editing)
            },
            content = { Text("确定") }
        )
    }
}
