/*
 * Saves the pet-enabled flag into the preferences being edited.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyPetEnabled(value: Boolean) {
    this[LauncherRepository.KEY_PET_ENABLED] = value
}
