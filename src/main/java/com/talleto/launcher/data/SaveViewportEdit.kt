/*
 * Writes the viewport's center coordinates and scale into a preferences edit, one key each,
 * overwriting any previously saved values.
 */
package com.talleto.launcher.data

import androidx.datastore.preferences.core.MutablePreferences

import com.talleto.launcher.canvas.ViewportState

internal fun saveViewportEdit(preferences: MutablePreferences, viewport: ViewportState) {
    preferences[LauncherRepository.KEY_CENTER_X] = viewport.centerX
    preferences[LauncherRepository.KEY_CENTER_Y] = viewport.centerY
    preferences[LauncherRepository.KEY_SCALE] = viewport.scale
}
