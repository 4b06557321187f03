/*
 * Writes the given string under the pet AI Xiaozhi URL preference key.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyPetAiXiaozhiUrl(value: String) {
    this[LauncherRepository.KEY_PET_AI_XIAOZHI_URL] = value
}
