/*
 * Writes the given Boolean under the hide-status-bar preference key, replacing any stored value.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setHideStatusBarEdit(value: Boolean) {
    this[LauncherRepository.KEY_HIDE_STATUS_BAR] = value
}
