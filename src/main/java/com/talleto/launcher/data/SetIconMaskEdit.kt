/*
 * Writes the given string under the icon mask preference key, replacing any stored value.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setIconMaskEdit(value: String) {
    this[LauncherRepository.KEY_ICON_MASK] = value
}
