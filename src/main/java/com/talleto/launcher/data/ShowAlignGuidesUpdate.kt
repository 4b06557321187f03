/*
 * Stores the show-align-guides flag into the preferences being edited.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyShowAlignGuides(value: Boolean) {
    this[LauncherRepository.KEY_SHOW_ALIGN_GUIDES] = value
}
