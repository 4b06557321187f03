/*
 * Composable for the hint's main button. A click runs MiscSheetsPermissionAction with the same
 * hint, hint state, permission launcher and context that this button holds.
 */
package com.talleto.launcher.canvas

import android.content.Context

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 主按钮「去授权」。 */
internal class MiscSheetsPermissionButton(
    private val hint: ComponentPermissionHint,
    private val boxScope: BoxScope,
    private val permissionHint: MutableState<ComponentPermissionHint?>,
    private val permissionHintLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // A fresh action is built on each composition, so it always captures this button's current
        // hint.
        TextButton(onClick = MiscSheetsPermissionAction(hint, boxScope, permissionHint, permissionHintLauncher, context)) { Text("去授权") }
    }
}
