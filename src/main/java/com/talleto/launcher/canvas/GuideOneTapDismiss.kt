package com.talleto.launcher.canvas

/** 弹窗的 onDismissRequest：空操作，返回键 / 点窗外不关闭弹窗。 */
internal object GuideOneTapDismiss : () -> Unit {
    /**
     * Empty on purpose: the dialog closes only through its confirm or cancel button.
     */
    override fun invoke() {}
}
