/*
 * Writes the given string under the pet AI interests preference key unchanged, replacing the
 * stored value.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPetAiInterestsEdit(value: String) {
    this[LauncherRepository.KEY_PET_AI_INTERESTS] = value
}
