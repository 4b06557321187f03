/*
 * Stores the pet's big-X ratio clamped to 0.06–0.94, so 1.2 saves 0.94.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyPetBigX(ratio: Float) {
    this[LauncherRepository.KEY_PET_BIG_X] = ratio.coerceIn(0.06f, 0.94f)
}
