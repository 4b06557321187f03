/*
 * Writes the chosen pet skin string under its preference key.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyPetSkin(value: String) {
    this[LauncherRepository.KEY_PET_SKIN] = value
}
