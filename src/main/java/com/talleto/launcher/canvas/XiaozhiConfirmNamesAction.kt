/*
 * Sends the edited names to the launcher after trimming them. A name that is blank or only spaces
 * falls back to its built-in default, so "  " becomes the default.
 */
package com.talleto.launcher.canvas

import kotlin.text.trim

internal class XiaozhiConfirmNamesAction(
    private val actions: LauncherActions,
    private val editing: androidx.compose.runtime.MutableState<XiaozhiNamesUi>,
) : Function0<Unit> {
    override fun invoke() {
        actions.onConfirmXiaozhiNames(
            editing.value.petName.trim().ifEmpty { "小雪" },
            editing.value.ownerTitle.trim().ifEmpty { "主人" }
        )
    }
}
