package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Out-of-range input is not rejected: 5 stores 2, -1 stores 0.
 */
internal fun MutablePreferences.setPetActivityEdit(value: Int) {
    // Activity level is stored clamped to 0..2
    this[LauncherRepository.KEY_PET_ACTIVITY] = value.coerceIn(0, 2)
}
