/*
 * Sets both pet home coordinates in one edit, storing them without any clamping.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyPetHome(x: Float, y: Float) {
    this[LauncherRepository.KEY_PET_HOME_X] = x
    this[LauncherRepository.KEY_PET_HOME_Y] = y
}
