/*
 * Function object that returns a launcher op's id and nothing more.
 */
package com.talleto.launcher.widget

import com.talleto.launcher.action.LauncherOps

private object LauncherOpId : (LauncherOps.Op) -> String {
    override fun invoke(op: LauncherOps.Op): String = op.id
}
