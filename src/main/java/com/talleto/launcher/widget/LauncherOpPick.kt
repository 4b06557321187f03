/*
 * When invoked, passes the captured op's id, not the op itself, to onPick.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.action.LauncherOps

internal class LauncherOpPick(
    private val onPick: (String) -> Unit,
    private val op: LauncherOps.Op,
) : () -> Unit {
    override fun invoke() {
        onPick(op.id)
    }
}
