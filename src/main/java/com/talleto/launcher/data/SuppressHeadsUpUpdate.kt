/*
 * Stores the suppress-heads-up flag into the preferences being edited.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applySuppressHeadsUp(value: Boolean) {
    this[LauncherRepository.KEY_SUPPRESS_HEADS_UP] = value
}
