/*
 * Writes the given Boolean under the pet AI enabled preference key, replacing any stored value.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPetAiEnabledEdit(value: Boolean) {
    this[LauncherRepository.KEY_PET_AI_ENABLED] = value
}
