/*
 * Default launch callback: accepts any string and does nothing with it.
 */
package com.talleto.launcher.pet

/** 默认的启动应用回调：空操作。 */
internal object LaunchApp : (String) -> Unit {
    override fun invoke(it: String) {}
}
