/*
 * Composes the canvas's side overlays from shared state. A permission dialog shows while
 * permissionHint holds a hint, and a gesture action sheet shows while gestureEditSlot holds a
 * slot. Each overlay appears or disappears only when its state is set or nulled, and the helper
 * callbacks close them by writing null back.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.talleto.launcher.data.AppInfo
import com.talleto.launcher.data.LauncherSettings

/** 画布附属面板：权限提示、手势动作选择。 */
internal class MiscSheetsContent(
    private val permissionHint: MutableState<ComponentPermissionHint?>,
    private val permissionHintLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context,
    private val gestureEditSlot: MutableState<String?>,
    private val settings: LauncherSettings,
    private val a11yEnabled: Boolean,
    private val actions: LauncherActions,
    private val dirty: Int,
    private val apps: MutableState<List<AppInfo>>,
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        // Reading the state once lets the dialog and all its slot lambdas use the same non-null
        // hint.
        val hint = permissionHint.value
        if (hint != null) {
            AlertDialog(
                onDismissRequest = remember(permissionHint) { { permissionHint.value = null } },
                confirmButton = { MiscSheetsPermissionButton(hint, scope, permissionHint, permissionHintLauncher, context)() },
                dismissButton = { PermissionHintButton(permissionHint)() },
                title = { PermissionHintTitle(hint)() },
                text = { PermissionHintMessage(hint)() },
                containerColor = Color(0xFF22272F),
                titleContentColor = Color.White,
                textContentColor = Color.White.copy(alpha = 0.85f),
            )
        }

        val slot = gestureEditSlot.value
        if (slot != null) {
            val appList = apps.value
            // The slot's existing binding, passed through as the sheet's current value.
            val current = settings.gestureBindings[slot]
            GestureActionSheet(
                slot,
                appList,
                current,
                a11yEnabled,
                remember(gestureEditSlot) { GestureEditDismiss(gestureEditSlot) },
                remember(actions, slot, gestureEditSlot) { GestureBindingSelected(actions, slot, gestureEditSlot) },
            )
        }
    }
}
