/*
 * Dismiss handler that calls onDismissXiaozhiBind only while the bind UI reports bound; otherwise
 * a click does nothing.
 */
package com.talleto.launcher.canvas

internal class XiaozhiDismissAction(
    private val bind: XiaozhiBindUi,
    private val actions: LauncherActions,
) : () -> Unit {
    override fun invoke() {
        if (bind.bound) actions.onDismissXiaozhiBind()
    }
}
