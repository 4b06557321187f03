/*
 * Writes the given string under the pet AI key preference unchanged, replacing any stored value.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPetAiKeyEdit(value: String) {
    this[LauncherRepository.KEY_PET_AI_KEY] = value
}
