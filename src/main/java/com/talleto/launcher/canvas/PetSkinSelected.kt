/*
 * Skin-picked callback: it first reloads the stored profile list into the shared state, then
 * passes the chosen id to onSetPetSkin.
 */
package com.talleto.launcher.canvas

import android.content.Context

import androidx.compose.runtime.MutableState

import com.talleto.launcher.pet.ProfileInfo
import com.talleto.launcher.pet.listProfiles

internal class PetSkinSelected(
    private val storeCtx: Context,
    private val actions: LauncherActions,
    private val storeProfiles: MutableState<List<ProfileInfo>>,
) : (String, String) -> Unit {
    override fun invoke(id: String, name: String) {
        storeProfiles.value = listProfiles(storeCtx)
        actions.onSetPetSkin(id)
    }
}
