/*
 * Writes the given Boolean under the global gesture navigation preference key, replacing any
 * stored value.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setGestureNavGlobalEnabledEdit(value: Boolean) {
    this[LauncherRepository.KEY_GESTURE_NAV_GLOBAL_ENABLED] = value
}
