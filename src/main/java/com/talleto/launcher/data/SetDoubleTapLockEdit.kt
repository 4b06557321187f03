/*
 * Writes the given Boolean under the double-tap lock preference key, replacing any stored value.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setDoubleTapLockEdit(value: Boolean) {
    this[LauncherRepository.KEY_DOUBLE_TAP_LOCK] = value
}
