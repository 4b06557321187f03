/*
 * Maps one app's checkbox state onto the bubble-off setting for that app's package.
 */
package com.talleto.launcher.canvas

import com.talleto.launcher.data.AppInfo

/** 单个应用的气泡开关：勾选表示启用气泡，因此以取反值写入「关闭」状态。 */
internal class BubbleAppToggleHandler(
    private val actions: LauncherActions,
    private val app: AppInfo,
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        // Example: checked true sends off as false.
        actions.onSetBubbleAppOff.invoke(app.packageName, !checked)
    }
}
