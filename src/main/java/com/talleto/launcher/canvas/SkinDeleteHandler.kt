/*
 * Deletes a skin, first clearing skin dock bars and then calling actions.onDeleteSkin, which
 * always runs.
 */
package com.talleto.launcher.canvas

import androidx.compose.runtime.MutableState
import com.talleto.launcher.data.DockBarData
import com.talleto.launcher.data.LauncherSettings
import com.talleto.launcher.data.SkinInfo

internal class SkinDeleteHandler(
    private val settings: LauncherSettings,
    private val actions: LauncherActions,
    private val dockBars: MutableState<List<DockBarData>>,
) : (SkinInfo) -> Unit {
    override fun invoke(skin: SkinInfo) {
        // An inactive skin only drops skin dock bars if one of them belongs to it
        when {
            // For example, with active skin "a", deleting "b" when no bar has skinDockBarId("b")
            // leaves the dock bars as they are.
            settings.activeSkinId != skin.id -> {
                val list = readDockBars9(dockBars)
                if (list.any { it.id == skinDockBarId(skin.id) }) {
                    removeSkinDockBars(dockBars)
                }
            }

            else -> {
                // Deleting the active skin always removes the skin dock bars, whether or not one
                // matches its id.
                removeSkinDockBars(dockBars)
            }
        }
        actions.onDeleteSkin(skin)
    }
}
