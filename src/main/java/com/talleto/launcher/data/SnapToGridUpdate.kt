/*
 * Stores the snap-to-grid flag into the preferences being edited.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applySnapToGrid(value: Boolean) {
    this[LauncherRepository.KEY_SNAP_TO_GRID] = value
}
