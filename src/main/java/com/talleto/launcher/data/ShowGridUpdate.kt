/*
 * Stores the show-grid flag into the preferences being edited.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyShowGrid(value: Boolean) {
    this[LauncherRepository.KEY_SHOW_GRID] = value
}
