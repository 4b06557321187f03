/*
 * Wraps onDismiss as a function object that calls it unchanged.
 */
package com.talleto.launcher.canvas

/**
 * 宠物传声对话框里调用 [onDismiss] 关闭弹窗的回调。
 */
internal class PetVoiceDialogDismiss(private val onDismiss: () -> Unit) : () -> Unit {
    override fun invoke() = onDismiss()
}
