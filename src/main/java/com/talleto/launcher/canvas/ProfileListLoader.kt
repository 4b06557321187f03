/*
 * Callback that reloads the shared profile list from listProfiles, using the stored context,
 * whenever it is invoked.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talleto.launcher.pet.ProfileInfo
import com.talleto.launcher.pet.listProfiles

internal class ProfileListLoader(
    private val skinCtx: Context,
    private val profiles: MutableState<List<ProfileInfo>>,
) : () -> Unit {
    override fun invoke() {
        // Assigns a new list, replacing the previous value outright rather than merging with it.
        profiles.value = listProfiles(skinCtx)
    }
}
