/*
 * Stores the active skin id in a preferences edit, replacing any prior value.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setActiveSkinIdEdit(preferences: MutablePreferences, value: String) {
    preferences[LauncherRepository.KEY_ACTIVE_SKIN_ID] = value
}
