/*
 * Writes the given Boolean under the first-run guide preference key, replacing any stored value.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setFirstRunGuideDoneEdit(value: Boolean) {
    this[LauncherRepository.KEY_FIRST_RUN_GUIDE_DONE] = value
}
