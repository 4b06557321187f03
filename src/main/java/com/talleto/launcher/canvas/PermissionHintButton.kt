/*
 * Dismiss button for the permission hint dialog. Tapping it only nulls the shared hint, which
 * stops the dialog from being composed.
 */
package com.talleto.launcher.canvas

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** 授权提示按钮。 */
internal class PermissionHintButton(
    private val permissionHint: MutableState<ComponentPermissionHint?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = remember(permissionHint) { { permissionHint.value = null } },
            content = `ComposableSingletons$LauncherCanvasScreenKt`.lambda_7,
        )
    }
}
