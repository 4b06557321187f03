/*
 * Installs a tap detector on this pointer-input scope so that each tap passes the same five shared
 * state holders to closeAddSheets. The call suspends while detectTapGestures keeps listening,
 * until the enclosing pointer input is cancelled.
 */
package com.talleto.launcher.canvas

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.closeAddSheetsOnTap(
    repoOpen: MutableState<Boolean>,
    dockPickerBarId: MutableState<String?>,
    dockFolderAddFor: MutableState<Pair<String, String?>?>,
    shapeChildPickerFor: MutableState<String?>,
    folderAddTargetId: MutableState<String?>
) {
    detectTapGestures(onTap = {
        closeAddSheets(
            repoOpen,
            dockPickerBarId,
            dockFolderAddFor,
            shapeChildPickerFor,
            folderAddTargetId
        )
    })
}
