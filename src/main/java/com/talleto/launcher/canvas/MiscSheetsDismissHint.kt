/*
 * Dismiss callback that hides the permission hint by setting the shared state to null.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/** 关闭提示：清掉权限提示。 */
internal class MiscSheetsDismissHint(private val permissionHint: MutableState<ComponentPermissionHint?>) : () -> Unit {
    override fun invoke() {
        permissionHint.value = null
    }
}
