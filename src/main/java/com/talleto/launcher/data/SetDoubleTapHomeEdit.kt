/*
 * Stores the double-tap-home flag in a preferences edit, overwriting any earlier value.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setDoubleTapHomeEdit(preferences: MutablePreferences, value: Boolean) {
    preferences[LauncherRepository.KEY_DOUBLE_TAP_HOME] = value
}
