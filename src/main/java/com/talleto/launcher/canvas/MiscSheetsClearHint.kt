/*
 * Callback that hides the component permission hint by setting its shared state to null.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState

/** 清掉权限提示。 */
internal class MiscSheetsClearHint(private val permissionHint: MutableState<ComponentPermissionHint?>) : () -> Unit {
    override fun invoke() {
        permissionHint.value = null
    }
}
